/*
 * Request body that lists the quotation lines plus optional conditions, VAT flag and preview
 * signature.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Gson omits null fields by default, so only lines is always sent.
 */
data class WorkshopQuotationRequest(
    val lines: List<WorkshopQuotationLineRequest>,
    val conditions: String? = null,
    @SerializedName("vat_enabled") val vatEnabled: Boolean? = null,
    @SerializedName("preview_signature") val previewSignature: String? = null
)
