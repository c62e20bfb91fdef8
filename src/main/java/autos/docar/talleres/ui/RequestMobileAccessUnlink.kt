package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

/**
 * The reason text is forwarded without formatting or a blank check, along with onDone.
 */
internal class RequestMobileAccessUnlink(private val viewModel: WorkshopPanelViewModel) : (String, () -> Unit) -> Unit {
    override fun invoke(reason: String, onDone: () -> Unit) = viewModel.requestMobileAccessUnlink(reason, onDone)
}
