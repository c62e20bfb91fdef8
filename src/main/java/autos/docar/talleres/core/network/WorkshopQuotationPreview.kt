/*
 * Holds quotation totals (untaxed, tax and total) with the VAT flag and rate, the currency and a
 * preview signature, mapped from snake_case JSON keys.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * normalizedLines reuses the line shape from WorkshopQuotationLineRequest, and it and
 * precisionNotice may be null.
 */
data class WorkshopQuotationPreview(
    @SerializedName("vat_enabled") val vatEnabled: Boolean,
    @SerializedName("vat_rate") val vatRate: Double,
    val currency: String,
    @SerializedName("amount_untaxed") val amountUntaxed: Double,
    @SerializedName("amount_tax") val amountTax: Double,
    @SerializedName("amount_total") val amountTotal: Double,
    @SerializedName("preview_signature") val previewSignature: String,
    @SerializedName("normalized_lines") val normalizedLines: List<WorkshopQuotationLineRequest>? = null,
    @SerializedName("precision_notice") val precisionNotice: String? = null
)
