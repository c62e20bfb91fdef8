/*
 * Pairs customer service data with a replayed flag from an action.
 */
package autos.docar.talleres.core.network

data class WorkshopCustomerServiceActionResult(
    val service: WorkshopCustomerServiceData,
    val replayed: Boolean
)
