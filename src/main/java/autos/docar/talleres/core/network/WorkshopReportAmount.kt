/*
 * Pairs a numeric amount with its currency and label strings.
 */
package autos.docar.talleres.core.network

data class WorkshopReportAmount(
    val currency: String,
    val label: String,
    val amount: Double,
)
