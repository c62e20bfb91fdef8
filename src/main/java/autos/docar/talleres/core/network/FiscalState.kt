/*
 * Pairs a fiscal state's numeric id with its display name.
 */
package autos.docar.talleres.core.network

data class FiscalState(
    val id: Long = 0,
    val name: String = ""
)
