/*
 * Holds one quotation as Gson reads it: header fields, money totals and a list of line items.
 * @SerializedName maps the snake_case JSON keys onto camelCase properties, and unannotated fields
 * keep their names as keys.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Defaults such as vatRate 16.0 apply only when built from Kotlin. Gson may skip the constructor
 * for a missing key, leaving null, false or 0.0 instead, even in non-null String fields.
 */
data class WorkshopQuotationData(
    val id: Long,
    val version: Int,
    val state: String,
    @SerializedName("state_label")
    val stateLabel: String,
    @SerializedName("sale_order_id")
    val saleOrderId: Long,
    @SerializedName("sale_order_name")
    val saleOrderName: String,
    val currency: String,
    @SerializedName("amount_untaxed")
    val amountUntaxed: Double,
    @SerializedName("amount_tax")
    val amountTax: Double,
    @SerializedName("amount_total")
    val amountTotal: Double,
    @SerializedName("share_url")
    val shareUrl: String,
    @SerializedName("can_edit")
    val canEdit: Boolean,
    @SerializedName("sent_at")
    val sentAt: String,
    @SerializedName("accepted_at")
    val acceptedAt: String,
    @SerializedName("acceptance_source")
    val acceptanceSource: String,
    @SerializedName("acceptance_note")
    val acceptanceNote: String,
    val lines: List<WorkshopQuotationLineData>,
    val conditions: String? = null,
    @SerializedName("vat_managed")
    val vatManaged: Boolean = false,
    @SerializedName("vat_enabled")
    val vatEnabled: Boolean = false,
    @SerializedName("vat_rate")
    val vatRate: Double = 16.0,
    @SerializedName("pdf_filename")
    val pdfFilename: String? = null,
    val archived: Boolean = false,
    @SerializedName("archive_supported")
    val archiveSupported: Boolean = false
)
