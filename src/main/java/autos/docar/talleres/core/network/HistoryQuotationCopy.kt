package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The quotation carried over when a service is copied from history; the server computes totals.
 */
data class HistoryQuotationCopy(
    val lines: List<WorkshopQuotationLineRequest>,
    val currency: String,
    @SerializedName("vat_enabled") val vatEnabled: Boolean,
    @SerializedName("vat_rate") val vatRate: Double,
)
