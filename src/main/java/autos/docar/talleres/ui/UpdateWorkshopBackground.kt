/*
 * Wraps the panel view model as a function passing a possibly null background URI to
 * updateWorkshopBackground.
 */
package autos.docar.talleres.ui

import android.net.Uri
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class UpdateWorkshopBackground(private val viewModel: WorkshopPanelViewModel) : (Uri?) -> Unit {
    override fun invoke(background: Uri?) = viewModel.updateWorkshopBackground(background)
}
