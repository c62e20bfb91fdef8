/*
 * Request body for uploading one workshop photo, with SerializedName mapping keys to snake_case
 * JSON.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null and have no defaults, so each must be supplied.
 */
data class WorkshopPhotoRequest(
    @SerializedName("request_uuid") val requestUuid: String,
    val filename: String,
    val title: String,
    val description: String,
    @SerializedName("captured_at") val capturedAt: String,
    @SerializedName("is_cover") val isCover: Boolean,
    val data: String,
)
