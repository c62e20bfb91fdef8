/*
 * Pairs an upload token with the uploaded file's name and SHA-256 hash.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class FiscalTaxUpload(
    @SerializedName("upload_token") val uploadToken: String = "",
    val filename: String = "",
    val sha256: String = ""
)
