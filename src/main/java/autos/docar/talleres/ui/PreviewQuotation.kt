/*
 * Builds a suspending function that holds the given detailed service and, on each call, reads its
 * id and passes it with the request to previewQuotation, returning that preview.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopCustomerServiceData
import autos.docar.talleres.core.network.WorkshopQuotationPreview
import autos.docar.talleres.core.network.WorkshopQuotationRequest
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

internal fun PreviewQuotation(
    viewModel: WorkshopPanelViewModel,
    detailedService: WorkshopCustomerServiceData,
): suspend (WorkshopQuotationRequest) -> WorkshopQuotationPreview =
    { request -> viewModel.previewQuotation(detailedService.id, request) }
