/*
 * Binds a WorkshopPanelViewModel into a no-argument function value whose invoke calls clearMessage
 * on the captured view model.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearMessageFunction(
    viewModel: WorkshopPanelViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    WorkshopPanelViewModel::class.java,
    "clearMessage",
    "clearMessage()V",
    0,
),
    () -> Any? {
    /**
     * The cast holds because the constructor stored the view model as the receiver.
     */
    override fun invoke() {
        (receiver as WorkshopPanelViewModel).clearMessage()
    }
}
