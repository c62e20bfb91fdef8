/*
 * Holds values read from a tax document and merges them into a CustomerForm.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.CustomerForm

data class CustomerTaxSuggestion(
    val rfc: String = "", val legalName: String = "", val zip: String = "",
    val regimes: List<String> = emptyList(), val recognized: Boolean = false
) {
    /**
     * Non-blank read values replace form fields; name fills only when the form's is blank, regime
     * only with exactly one match, and the token always overwrites.
     */
    fun applyTo(form: CustomerForm, token: String) = form.copy(
        name = form.name.ifBlank { legalName.take(160) },
        rfc = rfc.ifBlank { form.rfc },
        legalName = legalName.ifBlank { form.legalName },
        zip = zip.ifBlank { form.zip },
        regime = regimes.singleOrNull() ?: form.regime,
        taxDocumentToken = token
    )
}
