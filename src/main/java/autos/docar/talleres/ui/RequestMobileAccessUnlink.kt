package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

/**
 * The phone text is forwarded without formatting or a blank check, along with onDone.
 */
internal class RequestMobileAccessUnlink(private val viewModel: WorkshopPanelViewModel) : (String, () -> Unit) -> Unit {
    override fun invoke(phone: String, onDone: () -> Unit) = viewModel.requestMobileAccessUnlink(phone, onDone)
}
