/*
 * Groups notice items with two sets of section tallies, counts and totals.
 */
package autos.docar.talleres.core.network

data class WorkshopNotices(
    val counts: WorkshopNoticeCounts,
    val totals: WorkshopNoticeCounts,
    val items: List<WorkshopNotice>,
)
