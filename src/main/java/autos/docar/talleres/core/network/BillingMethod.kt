package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * bankPending and defaultMethod are renamed; the other property names must equal their JSON keys. defaultMethod marks the method a payment starts with; a server that omits it leaves false.
 */
data class BillingMethod(
    val id: Long,
    val name: String,
    val code: String,
    @SerializedName("bank_pending")
    val bankPending: Boolean,
    @SerializedName("default_method")
    val defaultMethod: Boolean = false,
)
