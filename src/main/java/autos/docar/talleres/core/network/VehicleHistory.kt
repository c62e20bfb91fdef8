/*
 * Combines one service visit with its visit list, warranties and an optional report row, warranty
 * settings and warranty returns; visits and warranty returns each come with a separate more flag.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class VehicleHistory(
    val service: VehicleVisit,
    val visits: List<VehicleVisit>,
    val more: Boolean,
    val warranties: List<ServiceWarranty>,
    @SerializedName("report_row") val reportRow: WorkshopReportRow? = null,
    @SerializedName("warranty_settings") val warrantySettings: WarrantySettings? = null,
    @SerializedName("warranty_returns") val warrantyReturns: List<VehicleVisit>? = null,
    @SerializedName("warranty_returns_more") val warrantyReturnsMore: Boolean = false,
)
