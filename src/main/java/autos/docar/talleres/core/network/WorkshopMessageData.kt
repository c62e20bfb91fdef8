/*
 * Holds one JSON message with author, body and date, mapping from_workshop onto fromWorkshop.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Notice defaults to null when omitted.
 */
data class WorkshopMessageData(
    val id: Long,
    val author: String,
    val body: String,
    val date: String,
    @SerializedName("from_workshop")
    val fromWorkshop: Boolean,
    val notice: WorkshopNotice? = null,
)
