/*
 * Groups the regimes and uses catalog lists; both default to empty.
 */
package autos.docar.talleres.core.network

data class CustomerCatalogs(val regimes: List<CustomerCatalogItem> = emptyList(), val uses: List<CustomerCatalogItem> = emptyList())
