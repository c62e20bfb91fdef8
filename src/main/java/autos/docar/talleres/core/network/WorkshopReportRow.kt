/*
 * Describes one row of a workshop report as Gson reads it from JSON. Each property binds to the
 * JSON key of the same name, or to the snake_case key given in its @SerializedName. Raw values
 * such as state, budgetStatus, amount and closedAt sit beside ready-made display text in the
 * matching label fields.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The last six parameters have defaults, so Kotlin callers may leave them out. The amount,
 * visitKind, previousReference and warrantyReturnCount fields are nullable, so code that reads
 * them must handle a missing value.
 */
data class WorkshopReportRow(
    val key: String,
    val id: Long,
    val origin: String,
    @SerializedName("origin_label") val originLabel: String,
    val reference: String,
    val customer: String,
    val vehicle: String,
    val title: String,
    val unit: String,
    val plate: String,
    val vin: String,
    val state: String,
    @SerializedName("state_label") val stateLabel: String,
    @SerializedName("budget_status") val budgetStatus: String,
    @SerializedName("budget_label") val budgetLabel: String,
    val amount: Double?,
    val currency: String,
    @SerializedName("amount_label") val amountLabel: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("closed_at") val closedAt: String,
    @SerializedName("closure_label") val closureLabel: String,
    @SerializedName("cover_evidence_id") val coverEvidenceId: Long,
    @SerializedName("date_label") val dateLabel: String,
    @SerializedName("group_key") val groupKey: String,
    @SerializedName("group_label") val groupLabel: String,
    @SerializedName("visit_kind") val visitKind: String? = null,
    @SerializedName("previous_reference") val previousReference: String? = null,
    @SerializedName("warranty_return_count") val warrantyReturnCount: Int? = null,
    @SerializedName("quotation_id") val quotationId: Long = 0,
    @SerializedName("quotation_archived") val quotationArchived: Boolean = false,
    @SerializedName("can_archive_quote") val canArchiveQuote: Boolean = false
)
