/*
 * Removes the pending entry from evidenceStore using only the item's requestId.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.security.PendingWorkshopEvidence

internal suspend fun WorkshopPanelViewModel.removePendingEvidenceFile(
    item: PendingWorkshopEvidence
) {
    evidenceStore.remove(item.requestId)
}
