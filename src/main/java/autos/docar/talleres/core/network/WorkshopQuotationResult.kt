/*
 * Pairs the service data and the quotation data with a replayed flag.
 */
package autos.docar.talleres.core.network

data class WorkshopQuotationResult(
    val service: WorkshopCustomerServiceData,
    val quotation: WorkshopQuotationData,
    val replayed: Boolean
)
