/*
 * Holds the JSON reply for one evidence item, read through Gson.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Customer service id and zone default to 0 and empty.
 */
data class WorkshopEvidenceResult(
    val id: Long,
    val title: String,
    @SerializedName("service_id")
    val serviceId: Long,
    @SerializedName("customer_service_id")
    val customerServiceId: Long = 0,
    @SerializedName("vehicle_zone")
    val vehicleZone: String = "",
    val sent: Boolean,
    val replayed: Boolean
)
