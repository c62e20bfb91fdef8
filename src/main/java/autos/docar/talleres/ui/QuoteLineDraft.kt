/*
 * Holds the three text inputs for one quote line, with quantity defaulting to "1".
 */
package autos.docar.talleres.ui

internal data class QuoteLineDraft(val name: String = "", val quantity: String = "1", val price: String = "")
