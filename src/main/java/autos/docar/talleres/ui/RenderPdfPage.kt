/*
 * Renders one PDF page, passing 2400 where the preview passes 1000; failures propagate to the
 * caller.
 */
package autos.docar.talleres.ui

import android.graphics.Bitmap
import autos.docar.talleres.core.pdf.PdfPreviewClient
import java.io.File

internal suspend fun renderPdfPage(renderer: PdfPreviewClient, file: File, index: Int): Bitmap {
    return renderer.render(file, index, 2400)
}
