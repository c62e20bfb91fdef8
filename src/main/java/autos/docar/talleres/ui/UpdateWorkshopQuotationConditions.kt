/*
 * Wraps the panel view model as a one-string function that forwards the conditions text to
 * updateWorkshopQuotationConditions.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class UpdateWorkshopQuotationConditions(private val viewModel: WorkshopPanelViewModel) : (String) -> Unit {
    override fun invoke(conditions: String) = viewModel.updateWorkshopQuotationConditions(conditions)
}
