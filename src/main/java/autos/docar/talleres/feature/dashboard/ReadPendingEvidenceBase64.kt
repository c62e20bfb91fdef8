/*
 * Returns evidenceStore.readBase64 for the pending item unchanged, as a suspending view-model
 * extension.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.security.PendingWorkshopEvidence

internal suspend fun WorkshopPanelViewModel.readPendingEvidenceBase64(
    item: PendingWorkshopEvidence
): String = evidenceStore.readBase64(item)
