/*
 * Pairs a saved flag with the warranty settings it concerns.
 */
package autos.docar.talleres.core.network

data class WarrantySettingsResult(
    val saved: Boolean,
    val settings: WarrantySettings,
)
