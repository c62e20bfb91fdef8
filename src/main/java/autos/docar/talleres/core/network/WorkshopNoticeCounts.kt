/*
 * Notice tallies for clients, reports and messages, each defaulting to zero.
 */
package autos.docar.talleres.core.network

data class WorkshopNoticeCounts(
    val clients: Int = 0,
    val reports: Int = 0,
    val messages: Int = 0,
)
