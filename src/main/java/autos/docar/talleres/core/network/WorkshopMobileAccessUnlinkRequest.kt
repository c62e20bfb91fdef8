/*
 * Unlinks mobile access; only the reason is sent.
 */
package autos.docar.talleres.core.network

data class WorkshopMobileAccessUnlinkRequest(
    val reason: String,
)
