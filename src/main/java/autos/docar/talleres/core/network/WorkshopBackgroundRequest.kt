/*
 * Request body that Gson writes as background_image plus clear, defaulting to empty and false.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopBackgroundRequest(
    @SerializedName("background_image") val backgroundImage: String = "",
    val clear: Boolean = false
)
