/*
 * Wraps customer service fields together with a revision number in one details request.
 */
package autos.docar.talleres.core.network

data class WorkshopServiceDetailsRequest(
    val revision: Int,
    val fields: WorkshopCustomerServiceRequest,
)
