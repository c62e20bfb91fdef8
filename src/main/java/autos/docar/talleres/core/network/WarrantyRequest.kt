/*
 * Warranty terms tied to a revision id; Gson maps the three start fields to snake_case keys such
 * as start_mode.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WarrantyRequest(
    val revision: Long,
    val duration: Int,
    val unit: String,
    val km: Int,
    val coverage: String,
    val conditions: String,
    @SerializedName("start_mode") val startMode: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("start_odometer") val startOdometer: Int,
    val reason: String,
)
