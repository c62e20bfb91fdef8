/*
 * Models one workshop service as Gson reads it: its state labels, customer, vehicle, total, notes
 * and evidence count, along with its lines and the actions it offers next. Each snake_case JSON
 * key maps to its field through @SerializedName. serviceDates stays null when the response has no
 * service_dates.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The no-argument constructor sets each field that lacks a declared default to zero, an empty
 * string or an empty list. The two origin fields take their declared strings and serviceDates
 * takes null, so a missing key leaves one of these values.
 */
data class WorkshopServiceData(
    val id: Long,
    val reference: String,
    val state: String,
    @SerializedName("state_label")
    val stateLabel: String,
    @SerializedName("mobile_state")
    val mobileState: String,
    @SerializedName("mobile_state_label")
    val mobileStateLabel: String,
    val customer: String,
    val vehicle: String,
    @SerializedName("amount_total")
    val amountTotal: Double,
    val currency: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    @SerializedName("latest_note")
    val latestNote: String,
    @SerializedName("evidence_count")
    val evidenceCount: Int,
    val lines: List<WorkshopServiceLineData>,
    @SerializedName("next_actions")
    val nextActions: List<WorkshopServiceActionData>,
    @SerializedName("service_origin")
    val serviceOrigin: String = "docar_customer",
    @SerializedName("service_origin_label")
    val serviceOriginLabel: String = "Cliente Ejemplo",
    @SerializedName("service_dates")
    val serviceDates: WorkshopServiceDates? = null
) {
    // Gson builds the service through this constructor, so a field that the response omits keeps
    // its default above (Gson would otherwise leave it null).
    constructor() : this(0, "", "", "", "", "", "", "", 0.0, "", "", "", "", 0, emptyList(), emptyList())
}
