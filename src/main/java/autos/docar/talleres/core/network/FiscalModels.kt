/*
 * Holds a file size constant and a case-sensitive suffix check: "Doc.PDF" passes only with
 * lowercase suffix "pdf".
 */
package autos.docar.talleres.core.network

const val FiscalFileLimit = 32_768

fun fiscalFileNameAllowed(name: String, suffix: String): Boolean =
    name.lowercase().endsWith(".$suffix")
