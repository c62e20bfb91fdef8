/*
 * Asks the preview client how many pages a PDF has and stores the count, or a readable message on
 * failure, in Compose state; loading is cleared however the call ends.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import autos.docar.talleres.core.pdf.PdfPreviewClient
import autos.docar.talleres.core.pdf.pdfPreviewMessage
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun inspectPdfPages(
    renderer: PdfPreviewClient,
    file: File,
    count: MutableIntState,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        count.intValue = renderer.inspect(file).getInt("pages")
    } catch (cause: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing up as a preview error.
        throw cause
    } catch (cause: Exception) {
        val message = pdfPreviewMessage(cause)
        error.value = message
    } finally {
        loading.value = false
    }
}
