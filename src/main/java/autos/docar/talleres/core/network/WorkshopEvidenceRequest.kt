/*
 * Holds one evidence item for Gson JSON mapping; annotated properties use the snake_case keys
 * shown, others keep their own names.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers may omit customer service id, group, zone and preview, which default to 0 or
 * empty.
 */
data class WorkshopEvidenceRequest(
    @SerializedName("service_id")
    val serviceId: Long,
    @SerializedName("customer_service_id")
    val customerServiceId: Long = 0,
    @SerializedName("group_uuid")
    val groupUuid: String = "",
    val title: String,
    val description: String,
    val filename: String,
    @SerializedName("captured_at")
    val capturedAt: String,
    @SerializedName("evidence_type")
    val evidenceType: String,
    @SerializedName("vehicle_zone")
    val vehicleZone: String = "",
    @SerializedName("preview_data")
    val previewData: String = "",
    val data: String
)
