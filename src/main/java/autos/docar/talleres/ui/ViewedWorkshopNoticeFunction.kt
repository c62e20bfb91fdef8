/*
 * Binds a WorkshopNotificationsViewModel into a one-argument function value. Its invoke passes a
 * WorkshopNotice to viewed on the captured view model.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopNotice
import autos.docar.talleres.feature.dashboard.WorkshopNotificationsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single WorkshopNotice parameter in the descriptor, and V means viewed
 * returns nothing.
 */
private class ViewedWorkshopNoticeFunction(
    viewModel: WorkshopNotificationsViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    WorkshopNotificationsViewModel::class.java,
    "viewed",
    "viewed(Lautos/docar/talleres/core/network/WorkshopNotice;)V",
    0,
),
    (autos.docar.talleres.core.network.WorkshopNotice) -> Any? {
    override fun invoke(notice: WorkshopNotice) {
        (receiver as WorkshopNotificationsViewModel).viewed(notice)
    }
}
