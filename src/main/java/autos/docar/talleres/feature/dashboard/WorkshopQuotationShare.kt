/*
 * Pairs a downloaded quotation PDF with the text shared alongside it.
 */
package autos.docar.talleres.feature.dashboard

import java.io.File

data class WorkshopQuotationShare(
    val file: File,
    val text: String,
)
