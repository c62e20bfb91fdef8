/*
 * Holds one warranty record read from JSON with snake_case keys, covering its duration and km
 * terms, start and end dates, odometer readings, status and who registered it; maxOdometer is the
 * only nullable field.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class ServiceWarranty(
    val id: Long,
    val duration: Int,
    val unit: String,
    val km: Int,
    val coverage: String,
    val conditions: String,
    @SerializedName("start_mode") val startMode: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("start_odometer") val startOdometer: Int,
    @SerializedName("max_odometer") val maxOdometer: Int?,
    val status: String,
    @SerializedName("status_label") val statusLabel: String,
    val reason: String,
    @SerializedName("registered_at") val registeredAt: String,
    @SerializedName("registered_by") val registeredBy: String,
) {
    /**
     * Passes only the five policy terms, in order, into a WarrantySettings and leaves out the
     * dates, odometer readings and status.
     */
    fun settings(): WarrantySettings = WarrantySettings(duration, unit, km, coverage, conditions)
}
