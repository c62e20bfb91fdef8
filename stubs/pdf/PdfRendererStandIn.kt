/*
 * Stand-in for Android's PdfRenderer on the host run, where the framework's renderer has no native
 * library: a Robolectric shadow (named in robolectric.properties) that hands the document to Apache
 * PDFBox. Page sizes are in points as Android reports them, and a page is drawn over the bitmap's
 * own pixels, so a caller's white fill shows through as on a device.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            Loader.loadPDF(bytes)
        } catch (_: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        }
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in 0 until document.numberOfPages) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class Page {
        private lateinit var renderer: PdfRendererStandIn
        private var index = 0

        @Implementation
        fun __constructor__(owner: PdfRenderer, index: Int) {
            renderer = Shadow.extract(owner)
            this.index = index
        }

        private fun size(): Pair<Float, Float> {
            val page = renderer.document.getPage(index)
            val box = page.cropBox
            return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
        }

        @Implementation
        fun getWidth(): Int = size().first.toInt()

        @Implementation
        fun getHeight(): Int = size().second.toInt()

        @Implementation
        fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val width = destination.width
            val height = destination.height
            val pixels = IntArray(width * height)
            destination.getPixels(pixels, 0, width, 0, 0, width, height)
            // PDFBox clears the page to the graphics' background first: a clear one, then the page
            // is laid over the bitmap's pixels.
            val (pageWidth, pageHeight) = size()
            val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            page.createGraphics().apply {
                background = java.awt.Color(0, 0, 0, 0)
                scale(width / pageWidth.toDouble(), height / pageHeight.toDouble())
                PDFRenderer(renderer.document).renderPageToGraphics(index, this)
                dispose()
            }
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, width, height, pixels, 0, width)
            image.createGraphics().apply { drawImage(page, 0, 0, null); dispose() }
            image.getRGB(0, 0, width, height, pixels, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        @Implementation
        fun close() = Unit
    }
}
