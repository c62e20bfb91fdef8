/*
 * Holds one day's workshop opening hours; Gson sends isOpen as is_open.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopScheduleRequest(
    val day: String,
    @SerializedName("is_open")
    val isOpen: Boolean,
    val opening: String,
    val closing: String
)
