/*
 * Archive or unarchive request for one quote, carrying the expected current state and a request
 * UUID.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopQuoteArchiveRequest(
    @SerializedName("quote_id") val quoteId: Long,
    val archived: Boolean,
    @SerializedName("expected_archived") val expectedArchived: Boolean,
    @SerializedName("request_uuid") val requestUuid: String
)
