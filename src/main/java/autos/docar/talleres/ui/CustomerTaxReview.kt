/*
 * Bundles the imported PDF, its read suggestion and any read-failure notice for review.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.CustomerTaxSuggestion
import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf

data class CustomerTaxReview(
    val pdf: LocalCustomerTaxPdf,
    val suggestion: CustomerTaxSuggestion,
    val notice: String = "",
)
