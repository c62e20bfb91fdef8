/*
 * A catalog entry with id and name; code defaults to empty.
 */
package autos.docar.talleres.core.network

data class CatalogItem(val id: Long, val name: String, val code: String = "")
