package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalState

data class WorkshopTaxSuggestion(
    val rfc: String = "",
    val legalName: String = "",
    val zip: String = "",
    val street: String = "",
    val colony: String = "",
    val city: String = "",
    val stateName: String = "",
    val regimes: List<String> = emptyList(),
    val suggestedRegime: String = "",
    val recognized: Boolean = false
) {
    /**
     * Both state names go through workshopTaxFold before being compared.
     */
    fun applyTo(form: FiscalForm, states: List<FiscalState>): FiscalForm {
        // Only an unambiguous state match replaces the form's state.
        val state = states.singleOrNull { workshopTaxFold(it.name) == workshopTaxFold(stateName) }
        // Blank suggestion fields keep the form's values, but regime and detectedRegimes always take
        // the suggestion, even when empty; the series fall back to A and B only if blank.
        return form.copy(
            rfc = rfc.ifBlank { form.rfc },
            legalName = legalName.ifBlank { form.legalName },
            zip = zip.ifBlank { form.zip },
            street = street.ifBlank { form.street },
            street2 = colony.ifBlank { form.street2 },
            city = city.ifBlank { form.city },
            stateId = state?.id ?: form.stateId,
            regime = suggestedRegime,
            invoiceSeries = form.invoiceSeries.ifBlank { "A" },
            paymentSeries = form.paymentSeries.ifBlank { "B" },
            detectedRegimes = regimes
        )
    }
}
