/*
 * Result of an unlink call: an id, sent and replayed flags, and a message.
 */
package autos.docar.talleres.core.network

data class WorkshopMobileAccessUnlinkResult(
    val id: Long,
    val sent: Boolean,
    val replayed: Boolean,
    val message: String = "",
)
