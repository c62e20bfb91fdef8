/*
 * Wraps the panel view model as a function passing a nullable logo URI to
 * updateWorkshopQuotationLogo.
 */
package autos.docar.talleres.ui

import android.net.Uri
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class UpdateWorkshopQuotationLogo(private val viewModel: WorkshopPanelViewModel) : (Uri?) -> Unit {
    override fun invoke(logo: Uri?) = viewModel.updateWorkshopQuotationLogo(logo)
}
