/*
 * Archive result naming the quote, its service and the archived state.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * replayed defaults to false when built in Kotlin without it.
 */
data class WorkshopQuoteArchiveResult(
    @SerializedName("quote_id") val quoteId: Long,
    @SerializedName("service_id") val serviceId: Long,
    val archived: Boolean,
    val replayed: Boolean = false
)
