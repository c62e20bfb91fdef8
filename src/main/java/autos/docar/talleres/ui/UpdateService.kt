/*
 * Wraps the panel view model as a four-argument function that forwards the service id, action,
 * note and onDone callback, in that order, to updateService.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopServiceActionData
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

private class UpdateService(private val viewModel: WorkshopPanelViewModel) : (Long, WorkshopServiceActionData, String, () -> Unit) -> Unit {
    override fun invoke(serviceId: Long, action: WorkshopServiceActionData, note: String, onDone: () -> Unit) = viewModel.updateService(serviceId, action, note, onDone)
}
