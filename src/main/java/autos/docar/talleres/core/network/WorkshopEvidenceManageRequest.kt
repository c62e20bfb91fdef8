/*
 * Request body naming one operation to run on every evidence id listed, with title, filenameStem
 * and description defaulting to empty strings.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopEvidenceManageRequest(
    val operation: String,
    @SerializedName("evidence_ids") val evidenceIds: List<Long>,
    val title: String = "",
    @SerializedName("filename_stem") val filenameStem: String = "",
    val description: String = "",
)
