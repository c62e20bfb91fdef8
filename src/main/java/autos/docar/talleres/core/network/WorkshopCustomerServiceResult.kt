/*
 * Pairs a customer service with a replayed flag and an optional message that defaults to empty.
 */
package autos.docar.talleres.core.network

data class WorkshopCustomerServiceResult(
    val service: WorkshopCustomerServiceData,
    val replayed: Boolean,
    val message: String = ""
)
