/*
 * Private to this file, with the same binding as ClearMessageFunction: invoke runs clearMessage on
 * the captured WorkshopPanelViewModel.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearMessageFunction2(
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
     * Returns Unit, which satisfies the declared Any? result.
     */
    override fun invoke() {
        (receiver as WorkshopPanelViewModel).clearMessage()
    }
}
