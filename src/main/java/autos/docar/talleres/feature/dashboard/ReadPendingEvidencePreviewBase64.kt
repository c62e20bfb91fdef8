/*
 * Returns evidenceStore.readPreviewBase64 for the item as is, so callers must handle a null
 * result.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.security.PendingWorkshopEvidence

internal suspend fun WorkshopPanelViewModel.readPendingEvidencePreviewBase64(
    item: PendingWorkshopEvidence
): String? = evidenceStore.readPreviewBase64(item)
