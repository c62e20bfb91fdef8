/*
 * Logo request body; both fields have defaults, so callers may set only one.
 */
package autos.docar.talleres.core.network

data class WorkshopQuotationLogoRequest(
    val logo: String = "",
    val clear: Boolean = false
)
