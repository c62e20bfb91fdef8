/*
 * Holds one Gson-mapped vehicle model catalog entry, linked to its brand by brandId.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class VehicleModelCatalogItem(
    val id: Long,
    @SerializedName("brand_id")
    val brandId: Long,
    val name: String,
    val code: String = ""
)
