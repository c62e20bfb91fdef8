/*
 * Pairs a filename with its content as Base64 text under content_b64.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerTaxUploadBody(
    val filename: String,
    @SerializedName("content_b64") val contentBase64: String,
)
