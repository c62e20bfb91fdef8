/*
 * Binds a WorkshopPanelViewModel into a no-argument function value. Its invoke calls
 * cancelMobileAccessUnlink on that captured view model.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the descriptor ()V mean the bound method takes no parameters and returns nothing.
 */
private class CancelMobileAccessUnlinkFunction(
    viewModel: WorkshopPanelViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    WorkshopPanelViewModel::class.java,
    "cancelMobileAccessUnlink",
    "cancelMobileAccessUnlink()V",
    0,
),
    () -> Any? {
    override fun invoke() {
        (receiver as WorkshopPanelViewModel).cancelMobileAccessUnlink()
    }
}
