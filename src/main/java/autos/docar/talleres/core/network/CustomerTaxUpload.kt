/*
 * Pairs an upload token with a file's name, byte size and SHA-256 string, plus an expiry time
 * string.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerTaxUpload(
    @SerializedName("upload_token") val uploadToken: String,
    val filename: String,
    @SerializedName("file_size") val fileSize: Long,
    val sha256: String,
    @SerializedName("expires_at") val expiresAt: String = "",
)
