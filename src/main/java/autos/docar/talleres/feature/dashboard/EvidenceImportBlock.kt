/*
 * Wraps one evidence import as a suspendable function object: calling it hands the stored URI, ids
 * and descriptive fields to the view model's evidence store and returns the pending evidence
 * record it produces.
 */
package autos.docar.talleres.feature.dashboard

import android.net.Uri

import autos.docar.talleres.core.security.PendingWorkshopEvidence

internal class EvidenceImportBlock(
    private val viewModel: WorkshopPanelViewModel,
    private val uri: Uri,
    private val groupUuid: String,
    private val serviceId: Long,
    private val customerServiceId: Long,
    private val title: String,
    private val description: String,
    private val evidenceType: String,
    private val vehicleZone: String
) : suspend () -> PendingWorkshopEvidence {

    override suspend fun invoke(): PendingWorkshopEvidence {
        return viewModel.evidenceStore.import(
            uri, groupUuid, serviceId, customerServiceId,
            title, description, evidenceType, vehicleZone
        )
    }
}
