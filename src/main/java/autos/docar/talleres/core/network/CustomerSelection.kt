/*
 * Carries a customer's id, a revision string and optional form data, plus separate legacy service
 * id and legacy revision fields.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerSelection(
    val id: Long = 0,
    val revision: String = "",
    val data: CustomerForm? = null,
    @SerializedName("legacy_service_id") val legacyServiceId: Long = 0,
    @SerializedName("legacy_revision") val legacyRevision: String = "",
)
