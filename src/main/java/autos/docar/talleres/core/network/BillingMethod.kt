package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only bankPending is renamed; the other property names must equal their JSON keys.
 */
data class BillingMethod(
    val id: Long,
    val name: String,
    val code: String,
    @SerializedName("bank_pending")
    val bankPending: Boolean
)
