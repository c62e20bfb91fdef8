/*
 * Holds one customer record read from JSON: a numeric id and revision, the form fields under data,
 * fiscal summary and counters, an optional legacy service reference and an optional tax document.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * When parsed through CustomerJsonAdapters, most missing fields are written into the JSON with
 * these same defaults before Gson binds them.
 */
data class CustomerContact(
    val id: Long,
    val revision: String,
    val data: CustomerForm,
    @SerializedName("fiscal_complete") val fiscalComplete: Boolean = false,
    @SerializedName("fiscal_status") val fiscalStatus: String = "Datos fiscales pendientes",
    @SerializedName("service_count") val serviceCount: Int = 0,
    @SerializedName("vehicle_count") val vehicleCount: Int = 0,
    val notice: String = "",
    @SerializedName("legacy_service_id") val legacyServiceId: Long = 0,
    @SerializedName("legacy_revision") val legacyRevision: String = "",
    @SerializedName("tax_document") val taxDocument: CustomerTaxDocument? = null
)
