/*
 * Uploads the reviewed PDF and its suggestion under the current request id, and accepts the result
 * only if the server echoes the local hash and returns a well-formed token. On acceptance, it
 * writes the suggestion into the current form along with that token, records the uploaded filename
 * and closes the review. Otherwise, the failure message goes to error.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.core.network.FiscalTaxUpload
import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion
import java.util.concurrent.CancellationException

internal suspend fun confirmTaxUpload(
    upload: suspend (String, LocalCustomerTaxPdf, WorkshopTaxSuggestion) -> FiscalTaxUpload,
    current: WorkshopTaxReview,
    profile: FiscalProfile,
    busy: MutableState<Boolean>,
    busyCurrent: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    status: MutableState<String>,
    requestId: MutableState<String>,
    formCurrent: State<FiscalForm>,
    applyCurrent: State<(FiscalForm) -> Unit>,
    staged: MutableState<String?>,
    review: MutableState<WorkshopTaxReview?>,
) {
    busy.setProcessing(busyCurrent, true)
    error.value = null
    status.value = "Adjuntando tu constancia…"

    try {
        // Reads requestId without changing it, so a retry after a failure resends the same
        // request, as the error text asks.
        val accepted = upload(requestId.value, current.pdf, current.suggestion)
        // The server must echo the local PDF hash and return a 64-char hex token.
        val confirmed = accepted.sha256 == current.pdf.sha256 &&
            Regex("[a-f0-9]{64}").matches(accepted.uploadToken)

        // check throws an IllegalStateException carrying this message, which the generic handler
        // below shows, and the form, staged and review stay unchanged.
        check(confirmed) {
            "No se confirmó el PDF. Reintenta la misma solicitud."
        }

        applyCurrent.value(
            current.suggestion.applyTo(
                formCurrent.value,
                profile.states,
            ).copy(taxDocumentToken = accepted.uploadToken),
        )
        staged.value = accepted.filename
        review.value = null
    } catch (expected: CancellationException) {
        throw expected
    } catch (expected: Exception) {
        error.value = expected.message ?: "No se confirmó la carga. Puedes reintentar."
    } finally {
        busy.setProcessing(busyCurrent, false)
        // Cleared in finally as well, so the progress text does not outlive the attempt.
        status.value = ""
    }
}
