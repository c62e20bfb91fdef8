/*
 * Models the whole workshop dashboard payload that Gson fills from JSON, grouping the profile and
 * metrics with the lists of alerts, activities, services, evidences and messages.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopDashboardData(
    val profile: WorkshopProfileData,
    val metrics: WorkshopMetricsData,
    val alerts: List<WorkshopAlertData>,
    val activities: List<WorkshopActivityData>,
    val services: List<WorkshopServiceData>,
    @SerializedName("customer_services")
    val customerServices: List<WorkshopCustomerServiceData> = emptyList(),
    val evidences: List<WorkshopEvidenceData>,
    val messages: List<WorkshopMessageData>
)
