/*
 * Holds one Gson-mapped vehicle year catalog entry, linked to its model by modelId.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class VehicleYearCatalogItem(
    val id: Long,
    @SerializedName("model_id")
    val modelId: Long,
    val year: Int,
    val name: String,
    val code: String = ""
)
