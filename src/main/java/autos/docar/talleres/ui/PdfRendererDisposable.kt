/*
 * Closes the preview client when the owning disposable effect leaves composition.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.DisposableEffectResult
import autos.docar.talleres.core.pdf.PdfPreviewClient

internal class PdfRendererDisposable(private val renderer: PdfPreviewClient) : DisposableEffectResult {
    override fun dispose() {
        renderer.close()
    }
}
