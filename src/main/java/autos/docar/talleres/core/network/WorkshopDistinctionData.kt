/*
 * Describes a workshop's current distinction level and the level after it, as Gson reads it from
 * JSON, with the snake_case keys mapped through SerializedName.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopDistinctionData(
    val level: String,
    val label: String,
    val color: String,
    @SerializedName("search_priority")
    val searchPriority: Int,
    val summary: String,
    val benefits: List<String>,
    @SerializedName("next_level_label")
    val nextLevelLabel: String,
    @SerializedName("next_level_summary")
    val nextLevelSummary: String,
    @SerializedName("next_level_benefits")
    val nextLevelBenefits: List<String>
)
