/*
 * Wraps the panel view model as a one-evidence function; each call passes the item unchanged to
 * shareEvidenceGroup.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class ShareEvidenceGroup(private val viewModel: WorkshopPanelViewModel) : (WorkshopEvidenceData) -> Unit {
    override fun invoke(evidence: WorkshopEvidenceData) = viewModel.shareEvidenceGroup(evidence)
}
