/*
 * Imports a chosen tax-document PDF and turns it into a review, reporting busy state, progress
 * text and errors through Compose state. The suspend function turns the busy flags on and clears
 * the error. It then imports the PDF, reads its text rows page by page and parses them against the
 * profile's regimes. Finally it publishes a WorkshopTaxReview with a fresh random request id.
 * setProcessing keeps the busy state and its callback in step, and the finally block always resets
 * both along with the status text.
 */
package autos.docar.talleres.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.CustomerCatalogItem
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion
import autos.docar.talleres.feature.dashboard.importCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.parseWorkshopTaxDocument
import autos.docar.talleres.feature.dashboard.readCustomerTaxPdf
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun importWorkshopTaxDocument(
    context: android.content.Context,
    uri: android.net.Uri,
    profile: FiscalProfile,
    busy: MutableState<Boolean>,
    busyCurrent: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    status: MutableState<String>,
    review: MutableState<WorkshopTaxReview?>,
    requestId: MutableState<String>
) {
    setProcessing(busy, busyCurrent, true)
    error.value = null
    status.value = "Leyendo tu constancia…"
    try {
        val pdf = importCustomerTaxPdf(context, uri)
        var rows: List<String> = emptyList()
        var notice = ""
        // The same regime catalog goes to both reading and parsing, so parsed regimes use the
        // profile's codes.
        val regimeCatalog = CustomerCatalogs(profile.regimes.map { CustomerCatalogItem(it.code, it.name) })
        // A failed read still opens the review, with an empty suggestion and the failure as notice.
        val suggestion = try {
            // The rows callback stores the extracted lines for parsing, and the second lambda
            // shows progress such as "página 2 de 5".
            readCustomerTaxPdf(context, pdf, regimeCatalog, { rows = it }) { p, t -> status.value = "Leyendo página $p de $t…" }
            parseWorkshopTaxDocument(rows, regimeCatalog)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            notice = failure.message.orEmpty()
            WorkshopTaxSuggestion()
        }
        review.value = WorkshopTaxReview(pdf, suggestion, notice)
        requestId.value = java.util.UUID.randomUUID().toString()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Failures outside the inner read, such as importing the PDF, end here and leave review
        // unchanged.
        error.value = failure.message ?: "No se pudo abrir tu constancia."
    } finally {
        setProcessing(busy, busyCurrent, false)
        status.value = ""
    }
}

private fun setProcessing(busy: MutableState<Boolean>, busyCurrent: State<(Boolean) -> Unit>, value: Boolean) {
    busy.value = value
    busyCurrent.value(value)
}
