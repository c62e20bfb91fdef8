package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches invoke's two parameters; in the descriptor, J is the Long serviceId, followed by
 * String.
 */
private class UpdateCustomerServiceBudgetStatusFunction(
    viewModel: WorkshopPanelViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    WorkshopPanelViewModel::class.java,
    "updateCustomerServiceBudgetStatus",
    "updateCustomerServiceBudgetStatus(JLjava/lang/String;)V",
    0,
),
    (Long, String) -> Any? {
    override fun invoke(serviceId: Long, status: String) {
        (receiver as WorkshopPanelViewModel).updateCustomerServiceBudgetStatus(serviceId, status)
    }
}
