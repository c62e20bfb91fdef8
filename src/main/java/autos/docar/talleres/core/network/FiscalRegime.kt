/*
 * Pairs a regime code with its name, both empty by default.
 */
package autos.docar.talleres.core.network

data class FiscalRegime(val code: String = "", val name: String = "")
