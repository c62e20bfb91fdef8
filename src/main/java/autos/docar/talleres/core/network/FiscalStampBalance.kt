/*
 * Holds a fiscal stamp balance read from JSON, with @SerializedName mapping snake_case keys to
 * properties.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe an unqueried balance in test mode, and quantity stays null rather than
 * zero when no count is sent.
 */
data class FiscalStampBalance(
    val available: Boolean = false,
    @SerializedName("company_id") val companyId: Long = 0,
    val rfc: String = "",
    @SerializedName("test_mode") val testMode: Boolean = true,
    val quantity: Long? = null,
    val status: String = "unqueried",
    @SerializedName("checked_at") val checkedAt: String = "",
    @SerializedName("valid_until") val validUntil: String = "",
    val expired: Boolean = false,
    val stale: Boolean = false,
    val message: String = ""
)
