/*
 * Describes one action offered on a service; Gson maps note_required to noteRequired.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopServiceActionData(
    val key: String,
    val label: String,
    val description: String,
    @SerializedName("note_required")
    val noteRequired: Boolean
)
