/*
 * Runs a bound service that takes PDF preview requests as Messenger messages and handles them one
 * at a time on a single background thread. Each request brings a source PDF descriptor, which is
 * checked for size and page count before a PdfRenderer opens it. Request code 1 returns the page
 * count and process uid. Request code 2 renders one page to a PNG written into the output
 * descriptor. Both descriptors are closed after each request, and a reply goes to replyTo with
 * arg1 echoed and either results or an "error" code.
 */
package autos.docar.talleres.core.pdf

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import kotlin.comparisons.minOf
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Suppress("DEPRECATION") // Bundle.getParcelable(String) is deprecated on newer API levels.
class PdfPreviewService : Service() {

    /**
     * All requests run on this thread's looper, so only one PdfRenderer is in use at a time.
     */
    private lateinit var worker: HandlerThread
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        worker = HandlerThread("pdf-preview").also { it.start() }
        // The callback returns true to mark each message as handled.
        messenger = Messenger(Handler(worker.looper) { request -> respond(request); true })
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops.
        worker.quitSafely()
        super.onDestroy()
    }

    private fun respond(request: Message) {
        val source = request.data.getParcelable<ParcelFileDescriptor>("source")
        val output = request.data.getParcelable<ParcelFileDescriptor>("output")
        val reply = Bundle()
        // Each failure becomes an error code; errors other than OutOfMemoryError are not caught.
        try {
            renderPdf(request, source, output, reply)
        } catch (_: SecurityException) {
            reply.putString("error", "protected")
        } catch (e: PdfPreviewException) {
            reply.putString("error", e.reason)
        } catch (_: OutOfMemoryError) {
            reply.putString("error", "memory")
        } catch (_: Exception) {
            reply.putString("error", "invalid")
        } finally {
            // The descriptors are closed again here in case rendering threw before its use blocks
            // ran; runCatching ignores errors from closing twice.
            runCatching { source?.close() }
            runCatching { output?.close() }
        }
        runCatching {
            // The caller can match a reply to its request by the echoed arg1; a failed send is
            // dropped.
            request.replyTo?.send(Message.obtain().also { it.arg1 = request.arg1; it.data = reply })
        }
    }

    private fun renderPdf(
        request: Message,
        source: ParcelFileDescriptor?,
        output: ParcelFileDescriptor?,
        reply: Bundle
    ) {
        // Kotlin's use accepts a null receiver, so the null check inside still runs.
        source.use { descriptor ->
            if (descriptor == null || descriptor.statSize <= 0L) throw PdfPreviewException("invalid")
            // Reject documents larger than 50 MiB.
            if (descriptor.statSize > 52428800L) throw PdfPreviewException("large")
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount < 1) throw PdfPreviewException("invalid")
                // The page count must fall between 1 and 2000.
                if (renderer.pageCount > 2000) throw PdfPreviewException("pages")
                when (request.what) {
                    1 -> {
                        reply.putInt("pages", renderer.pageCount)
                        reply.putInt("rendererUid", Process.myUid())
                    }
                    2 -> {
                        // The default of -1 makes a missing "page" key fail the range check.
                        val pageIndex = request.data.getInt("page", -1)
                        if (pageIndex !in 0 until renderer.pageCount || output == null) throw PdfPreviewException("invalid")
                        renderer.openPage(pageIndex).use { page ->
                            if (page.width <= 0 || page.height <= 0) throw PdfPreviewException("invalid")
                            val aspect = page.height.toDouble() / page.width.toDouble()
                            // For a 612x792 page, aspect is 1.294, so a requested width of 3000
                            // becomes 2400, the cap is sqrt(4e6/1.294) ≈ 1758, width is 1758 and
                            // height is 2275.
                            val requestedWidth = request.data.getInt("width")
                                .coerceIn(1, 2400)
                            // Bound the bitmap to about 4 million pixels and 4096 px per side.
                            val width = minOf(
                                requestedWidth.toDouble(),
                                sqrt(4_000_000.0 / aspect),
                                4096.0,
                                (4096.0 / aspect)
                            ).toInt().coerceAtLeast(1)
                            val height = (width * aspect).toInt().coerceIn(1, 4096)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            try {
                                // A white fill keeps areas the page leaves undrawn from coming out
                                // transparent in the PNG.
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                // Closing this stream also closes the output descriptor.
                                ParcelFileDescriptor.AutoCloseOutputStream(output).use { stream ->
                                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                                        throw PdfPreviewException("invalid")
                                }
                            } finally {
                                // Recycling frees the pixel memory at once, even if rendering or
                                // compression failed.
                                bitmap.recycle()
                            }
                        }
                    }
                    else -> throw PdfPreviewException("invalid")
                }
            }
        }
    }
}
