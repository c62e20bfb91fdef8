/*
 * Holds a VAT rate, defaulting to 16.0, and a flag read from JSON key default_enabled.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopVatSettings(
    val rate: Double = 16.0,
    @SerializedName("default_enabled")
    val defaultEnabled: Boolean = false,
)
