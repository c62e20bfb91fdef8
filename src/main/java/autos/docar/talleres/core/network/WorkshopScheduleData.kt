/*
 * Holds one day's opening hours, read by Gson, with the JSON key is_open bound to isOpen.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopScheduleData(
    val day: String,
    val label: String,
    @SerializedName("is_open") val isOpen: Boolean,
    val opening: String,
    val closing: String
)
