/*
 * Wraps the panel view model as a seven-argument function that passes the URIs, both ids, title,
 * description, evidence type and vehicle zone, in order, to queueEvidenceBatch.
 */
package autos.docar.talleres.ui

import android.net.Uri
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal class QueueEvidenceBatch(private val viewModel: WorkshopPanelViewModel) : (List<Uri>, Long, Long, String, String, String, String) -> Unit {
    override fun invoke(uris: List<Uri>, serviceId: Long, customerServiceId: Long, title: String, description: String, evidenceType: String, vehicleZone: String) = viewModel.queueEvidenceBatch(uris, serviceId, customerServiceId, title, description, evidenceType, vehicleZone)
}
