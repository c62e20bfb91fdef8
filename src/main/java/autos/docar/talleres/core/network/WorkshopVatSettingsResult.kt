/*
 * Pairs a saved flag with the VAT settings it reports on.
 */
package autos.docar.talleres.core.network

data class WorkshopVatSettingsResult(
    val saved: Boolean,
    val settings: WorkshopVatSettings,
)
