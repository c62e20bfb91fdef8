/*
 * One quotation line of name, quantity and unit price; Gson writes priceUnit under the JSON key
 * price_unit.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopQuotationLineRequest(
    val name: String,
    val quantity: Double,
    @SerializedName("price_unit") val priceUnit: Double
)
