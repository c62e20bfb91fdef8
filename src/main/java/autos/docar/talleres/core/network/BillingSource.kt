/*
 * Carries the service, quote, customer and order details a billing form starts from, plus the
 * canCreate flag with its createBlocker text.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-arg constructor; currency starts as MXN
 * and canCreate as true.
 */
data class BillingSource(
    @SerializedName("service_id") val serviceId: Long = 0, val reference: String = "", val customer: String = "",
    @SerializedName("quote_id") val quoteId: Long = 0, val version: Int = 0, val total: Double = 0.0, val currency: String = "MXN",
    val notice: String = "", @SerializedName("can_create") val canCreate: Boolean = true, @SerializedName("create_blocker") val createBlocker: String = "",
    @SerializedName("customer_contacts_enabled") val customerContactsEnabled: Boolean = false, @SerializedName("customer_contact") val customerContact: CustomerContact? = null,
    @SerializedName("demo_enabled") val demoEnabled: Boolean = false,
    @SerializedName("order_state") val orderState: String = "", @SerializedName("order_name") val orderName: String = ""
)
