/*
 * Carries the short error code that a failed preview request returns.
 */
package autos.docar.talleres.core.pdf

internal class PdfPreviewException(val reason: String) : Exception(reason)
