/*
 * Holds the JSON reply for one message: its id and two flags.
 */
package autos.docar.talleres.core.network

data class WorkshopMessageResult(
    val id: Long,
    val sent: Boolean,
    val replayed: Boolean,
)
