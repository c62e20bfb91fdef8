/*
 * Workshop application status by reference; Gson maps the state_label and received_at keys to
 * camelCase properties.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopApplicationData(
    val reference: String,
    val state: String,
    @SerializedName("state_label") val stateLabel: String,
    @SerializedName("received_at") val receivedAt: String,
    val replayed: Boolean,
    val message: String,
)
