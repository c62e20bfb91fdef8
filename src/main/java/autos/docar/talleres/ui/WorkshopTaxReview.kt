/*
 * Pairs an imported tax PDF with its parsed suggestion and a notice string that defaults to empty.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion

data class WorkshopTaxReview(
    val pdf: LocalCustomerTaxPdf,
    val suggestion: WorkshopTaxSuggestion,
    val notice: String = ""
)
