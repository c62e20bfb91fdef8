/*
 * Holds one workshop evidence record as read from JSON by Gson, with each @SerializedName mapping
 * a snake_case key onto its camelCase property.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Each record ties a stored file (filename, mimeType, fileSize, contentUrl) to a service through
 * serviceId and serviceReference; groupUuid, the customer-service fields and previewUrl fall back
 * to 0 or empty strings when built in code without them.
 */
data class WorkshopEvidenceData(
    val id: Long,
    @SerializedName("group_uuid") val groupUuid: String = "",
    val title: String,
    val type: String,
    @SerializedName("vehicle_zone") val vehicleZone: String? = null,
    @SerializedName("vehicle_zone_label") val vehicleZoneLabel: String? = null,
    val filename: String,
    val description: String,
    @SerializedName("captured_at") val capturedAt: String,
    @SerializedName("mime_type") val mimeType: String,
    @SerializedName("file_size") val fileSize: Int,
    @SerializedName("is_cover") val isCover: Boolean,
    val source: String,
    @SerializedName("service_id") val serviceId: Long,
    @SerializedName("service_reference") val serviceReference: String,
    @SerializedName("customer_service_id") val customerServiceId: Long = 0,
    @SerializedName("customer_service_reference") val customerServiceReference: String = "",
    @SerializedName("content_url") val contentUrl: String,
    @SerializedName("preview_url") val previewUrl: String = "",
)
