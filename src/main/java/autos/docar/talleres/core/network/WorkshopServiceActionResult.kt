/*
 * Pairs the service returned for an action with its replayed flag.
 */
package autos.docar.talleres.core.network

data class WorkshopServiceActionResult(
    val service: WorkshopServiceData,
    val replayed: Boolean
)
