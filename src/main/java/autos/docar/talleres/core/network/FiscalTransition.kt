/*
 * Describes a fiscal change from a source RFC to a target RFC, along with its state and review
 * outcome.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Each property has a default, so Kotlin emits a no-arg constructor and Gson leaves absent fields
 * at these values, meaning canActivate reads false unless sent.
 */
data class FiscalTransition(
    val id: Long = 0,
    val revision: String = "",
    val state: String = "",
    @SerializedName("state_label") val stateLabel: String = "",
    @SerializedName("source_rfc") val sourceRfc: String = "",
    @SerializedName("target_rfc") val targetRfc: String = "",
    val reason: String = "",
    @SerializedName("review_notes") val reviewNotes: String = "",
    val deadline: String = "",
    @SerializedName("can_activate") val canActivate: Boolean = false
)
