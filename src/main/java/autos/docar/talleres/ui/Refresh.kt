/*
 * Wraps the panel view model as a no-argument function that calls refresh.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class Refresh(private val viewModel: WorkshopPanelViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
