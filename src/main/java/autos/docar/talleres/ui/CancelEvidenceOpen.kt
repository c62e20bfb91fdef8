/*
 * Wraps the panel view model as a no-argument function; each call runs cancelEvidenceOpen.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class CancelEvidenceOpen(private val viewModel: WorkshopPanelViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelEvidenceOpen()
}
