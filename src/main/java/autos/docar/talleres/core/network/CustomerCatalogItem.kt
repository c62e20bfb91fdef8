package autos.docar.talleres.core.network

/**
 * One entry of a SAT catalog, e.g. a tax regime or a CFDI use.
 */
data class CustomerCatalogItem(
    val code: String,
    val name: String,
)
