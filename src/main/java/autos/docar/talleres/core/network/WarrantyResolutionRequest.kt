/*
 * Decision, note and prior decision; Gson maps both previous fields to snake_case keys, and
 * previousResolution defaults to empty.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WarrantyResolutionRequest(
    val decision: String,
    val note: String,
    @SerializedName("previous_decision") val previousDecision: String,
    @SerializedName("previous_resolution") val previousResolution: String = "",
)
