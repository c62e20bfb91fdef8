/*
 * Reply to a manage request, echoing the operation and evidence ids, plus a replayed flag.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopEvidenceManageResult(
    val operation: String,
    @SerializedName("evidence_ids") val evidenceIds: List<Long>,
    val replayed: Boolean,
)
