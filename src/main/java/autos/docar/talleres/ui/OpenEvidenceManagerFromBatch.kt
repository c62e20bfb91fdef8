/*
 * Wraps the panel view model as a one-evidence function that calls openEvidenceManager, the same
 * target OpenEvidenceManager uses, with the item unchanged.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class OpenEvidenceManagerFromBatch(private val viewModel: WorkshopPanelViewModel) : (WorkshopEvidenceData) -> Unit {
    override fun invoke(evidence: WorkshopEvidenceData) = viewModel.openEvidenceManager(evidence)
}
