/*
 * Holds several counts read from JSON, each snake_case key mapped onto an Int property.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only customerServices has a default, 0, when a Kotlin caller omits it.
 */
data class WorkshopMetricsData(
    @SerializedName("active_services")
    val activeServices: Int,
    @SerializedName("ready_services")
    val readyServices: Int,
    @SerializedName("evidence_count")
    val evidenceCount: Int,
    @SerializedName("message_count")
    val messageCount: Int,
    @SerializedName("customer_services")
    val customerServices: Int = 0,
)
