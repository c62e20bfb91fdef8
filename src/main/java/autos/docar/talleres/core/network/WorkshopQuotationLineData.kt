/*
 * One quotation line item; price_unit maps to priceUnit, and subtotal is taken as sent, not
 * computed here.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopQuotationLineData(
    val id: Long,
    val name: String,
    val quantity: Double,
    val uom: String,
    @SerializedName("price_unit")
    val priceUnit: Double,
    val subtotal: Double
)
