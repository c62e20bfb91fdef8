/*
 * Groups optional customer and assigned service data, a required evidence list and an optional
 * notice.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopReportDetail(
    @SerializedName("customer_service") val customerService: WorkshopCustomerServiceData?,
    @SerializedName("assigned_service") val assignedService: WorkshopServiceData?,
    val evidences: List<WorkshopEvidenceData>,
    val notice: WorkshopNotice? = null,
)
