/*
 * Wraps the panel view model as a one-string function that passes the pending id unchanged to
 * discardPendingEvidence.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class DiscardPendingEvidence(private val viewModel: WorkshopPanelViewModel) : (String) -> Unit {
    override fun invoke(pendingId: String) = viewModel.discardPendingEvidence(pendingId)
}
