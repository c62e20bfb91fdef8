package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

/**
 * Wraps the view model's openEvidence as a plain function, so it can go wherever a
 * (WorkshopEvidenceData) -> Unit is expected.
 */
private class OpenEvidenceFunction(private val viewModel: WorkshopPanelViewModel) : (WorkshopEvidenceData) -> Unit {
    override fun invoke(evidence: WorkshopEvidenceData) = viewModel.openEvidence(evidence)
}
