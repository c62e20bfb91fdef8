/*
 * Request body carrying one required, non-null conditions string and nothing else.
 */
package autos.docar.talleres.core.network

data class WorkshopQuotationConditionsRequest(
    val conditions: String
)
