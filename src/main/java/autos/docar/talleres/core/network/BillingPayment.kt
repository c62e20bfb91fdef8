/*
 * One billing payment record; Gson reads bankPending from the bank_pending key.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class BillingPayment(val id: Long, val date: String, val amount: Double, val method: String, val reference: String, val state: String, @SerializedName("bank_pending") val bankPending: Boolean)
