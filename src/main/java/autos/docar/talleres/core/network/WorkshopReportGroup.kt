/*
 * Describes one report group by key and label, with its count and amount totals.
 */
package autos.docar.talleres.core.network

data class WorkshopReportGroup(
    val key: String,
    val label: String,
    val count: Int,
    val totals: List<WorkshopReportAmount>,
)
