/*
 * Wraps the panel view model as a function that hands each VAT settings object unchanged to
 * updateWorkshopVat.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopVatSettings
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class UpdateWorkshopVat(private val viewModel: WorkshopPanelViewModel) : (WorkshopVatSettings) -> Unit {
    override fun invoke(settings: WorkshopVatSettings) = viewModel.updateWorkshopVat(settings)
}
