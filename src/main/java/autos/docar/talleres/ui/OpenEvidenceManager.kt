/*
 * Wraps the panel view model as a one-evidence function; each call passes the item unchanged to
 * openEvidenceManager.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class OpenEvidenceManager(private val viewModel: WorkshopPanelViewModel) : (WorkshopEvidenceData) -> Unit {
    override fun invoke(evidence: WorkshopEvidenceData) = viewModel.openEvidenceManager(evidence)
}
