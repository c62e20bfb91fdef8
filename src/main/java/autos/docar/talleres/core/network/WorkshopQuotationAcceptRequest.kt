/*
 * Request body for accepting a workshop quotation, carrying one required note string.
 */
package autos.docar.talleres.core.network

data class WorkshopQuotationAcceptRequest(
    val note: String
)
