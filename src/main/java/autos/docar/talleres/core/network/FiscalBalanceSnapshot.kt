/*
 * Holds a revision and an optional stamp balance; both parameters have defaults, so a no-argument
 * construction works.
 */
package autos.docar.talleres.core.network

data class FiscalBalanceSnapshot(
    val revision: String = "",
    val timbres: FiscalStampBalance? = null,
)
