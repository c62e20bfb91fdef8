/*
 * Wraps the panel view model as a one-evidence function; each call hands the item unchanged to
 * openEvidence and returns its result.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class OpenEvidence(private val viewModel: WorkshopPanelViewModel) : (WorkshopEvidenceData) -> Unit {
    override fun invoke(evidence: WorkshopEvidenceData) = viewModel.openEvidence(evidence)
}
