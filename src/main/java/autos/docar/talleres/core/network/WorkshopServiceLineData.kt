/*
 * Describes one service line item, with a fractional quantity; Gson reads JSON key price_unit into
 * priceUnit, and the other fields match by name.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopServiceLineData(
    val id: Long,
    val product: String,
    val quantity: Double,
    val uom: String,
    val type: String,
    @SerializedName("price_unit")
    val priceUnit: Double,
)
