/*
 * Holds one JSON page of inbox messages with its before value and has_more flag.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopInboxPage(
    val messages: List<WorkshopMessageData>,
    val before: Long,
    @SerializedName("has_more")
    val hasMore: Boolean,
)
