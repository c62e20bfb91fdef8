/*
 * Describes a stored tax document's file metadata and its regimes, with @SerializedName mapping
 * the snake_case keys.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class FiscalTaxDocument(
    val filename: String = "",
    @SerializedName("file_size") val fileSize: Long = 0,
    val sha256: String = "",
    @SerializedName("uploaded_at") val uploadedAt: String = "",
    val regimes: List<String> = emptyList()
)
