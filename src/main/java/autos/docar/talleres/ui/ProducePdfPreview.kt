/*
 * Renders one PDF page into a produceState value, clearing the page error first and filling it
 * with a readable message if rendering fails.
 */
package autos.docar.talleres.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import autos.docar.talleres.core.pdf.PdfPreviewClient
import autos.docar.talleres.core.pdf.pdfPreviewMessage
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun ProduceStateScope<Bitmap?>.producePdfPreview(
    renderer: PdfPreviewClient,
    file: File,
    index: Int,
    pageError: MutableState<String?>
) {
    // Reset before rendering so an earlier page's error does not stay shown during a new attempt.
    pageError.value = null
    var next: Bitmap? = null
    try {
        next = renderer.render(file, index, 1000)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        val message = pdfPreviewMessage(cause)
        pageError.value = message
    }
    // On failure the preview is cleared rather than kept stale
    value = next
}
