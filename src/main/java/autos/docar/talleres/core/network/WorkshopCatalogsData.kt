/*
 * Catalog payload that Gson fills from a single JSON object. States and specialties have no
 * defaults, so Kotlin callers must pass them, while the other six lists default to empty.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopCatalogsData(
    val states: List<CatalogItem>,
    val specialties: List<CatalogItem>,
    @SerializedName("fiscal_regimes") val fiscalRegimes: List<CatalogItem> = emptyList(),
    @SerializedName("cfdi_uses") val cfdiUses: List<CatalogItem> = emptyList(),
    @SerializedName("fiscal_residences") val fiscalResidences: List<CatalogItem> = emptyList(),
    @SerializedName("vehicle_brands") val vehicleBrands: List<CatalogItem> = emptyList(),
    @SerializedName("vehicle_models") val vehicleModels: List<VehicleModelCatalogItem> = emptyList(),
    @SerializedName("vehicle_years") val vehicleYears: List<VehicleYearCatalogItem> = emptyList()
)
