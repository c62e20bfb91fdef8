/*
 * Carries one page of report rows with overall totals, groups, snapshot and paging fields from
 * nextOffset and hasMore.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopReportPage(
    val items: List<WorkshopReportRow>,
    val total: Int,
    val totals: List<WorkshopReportAmount>,
    val groups: List<WorkshopReportGroup>,
    @SerializedName("next_offset") val nextOffset: Int,
    @SerializedName("has_more") val hasMore: Boolean,
    val snapshot: String,
    @SerializedName("missing_amount_count") val missingAmountCount: Int,
    @SerializedName("archive_supported") val archiveSupported: Boolean = false,
)
