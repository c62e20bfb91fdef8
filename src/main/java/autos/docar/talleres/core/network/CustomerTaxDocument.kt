/*
 * Describes a tax document by filename, byte size and SHA-256 string, with an upload time string.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerTaxDocument(
    val filename: String,
    @SerializedName("file_size") val fileSize: Long,
    val sha256: String,
    @SerializedName("uploaded_at") val uploadedAt: String = "",
)
