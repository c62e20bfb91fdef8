/*
 * Copies a customer's tax-certificate PDF into the app cache, checks it, then reads it by text
 * recognition into suggested customer data. importCustomerTaxPdf resolves a content Uri into a
 * display name and a stream, and hands both to saveCustomerTaxPdf. That function streams the bytes
 * into a random cache file while hashing them and capping their size, then checks the PDF header.
 * readCustomerTaxPdf takes the resulting LocalCustomerTaxPdf and has PdfPreviewClient inspect and
 * render each page. It runs ML Kit on each page bitmap, groups the recognized lines into visual
 * rows and passes them to parseCustomerTaxDocument.
 */
package autos.docar.talleres.feature.dashboard

import android.content.Context
import android.net.Uri
import android.os.Process
import android.provider.OpenableColumns
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.pdf.PdfPreviewClient
import autos.docar.talleres.core.pdf.PdfPreviewException
import autos.docar.talleres.core.pdf.pdfPreviewMessage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 5 MiB is 5,242,880 bytes; the copy fails only once the running total exceeds this, so a file of
 * exactly this size passes.
 */
const val CUSTOMER_TAX_DOCUMENT_MAX_BYTES: Long = 5L * 1024 * 1024

suspend fun saveCustomerTaxPdf(
    context: Context,
    filename: String,
    input: InputStream,
    expectedSha256: String? = null,
): LocalCustomerTaxPdf = withContext(Dispatchers.IO) {
    val directory = File(context.cacheDir, "customer-tax-pdfs").apply { mkdirs() }
    // Drop cached copies older than a day.
    directory.listFiles()
        ?.filter {
            // Only names of the form this function creates are pruned, so other files in the
            // directory stay; the age limit is 86,400,000 ms, and a null listFiles skips cleanup.
            it.isFile && it.name.matches(Regex("csf-[a-f0-9-]+\\.pdf")) &&
                System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1_000L
        }?.forEach(File::delete)
    // A random UUID keeps concurrent imports from sharing a file, and the name matches the cleanup
    // pattern above.
    val target = File(directory, "csf-${UUID.randomUUID()}.pdf")
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        input.use { source ->
            target.outputStream().use { destination ->
                val buffer = ByteArray(8192)
                while (true) {
                    // Cancellation is checked once per 8 KB chunk; the resulting exception reaches
                    // the catch below, which deletes the partial file.
                    coroutineContext.ensureActive()
                    val read = source.read(buffer)
                    if (read < 0) break
                    total += read
                    // The limit is checked before the chunk is hashed or written, so a stream of 5
                    // MiB plus one byte fails on its last read.
                    if (total > CUSTOMER_TAX_DOCUMENT_MAX_BYTES) {
                        throw IOException("La cédula admite PDF de hasta 5 MB.")
                    }
                    digest.update(buffer, 0, read)
                    destination.write(buffer, 0, read)
                }
            }
        }
        // Produces 64 lowercase hex characters; the comparison with expectedSha256 is
        // case-sensitive.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        // Empty input fails even when no hash is expected, because && binds tighter than ||.
        if (total == 0L || expectedSha256 != null && hash != expectedSha256) {
            throw IOException("El PDF está incompleto. Selecciónalo de nuevo.")
        }
        target.inputStream().use { stream ->
            val header = ByteArray(5)
            // A single read returning fewer than five bytes also counts as not being a PDF.
            if (stream.read(header) != 5 || String(header, Charsets.US_ASCII) != "%PDF-") {
                throw IOException("Selecciona la cédula en formato PDF.")
            }
        }
        // Keeps only the part after the last slash or backslash, drops characters below space and
        // caps the name at 200 characters; "docs\\csf.pdf" becomes "csf.pdf", and a blank result
        // falls back to the default name.
        LocalCustomerTaxPdf(
            target.path,
            filename.substringAfterLast('/').substringAfterLast('\\')
                .filter { it >= ' ' }.take(200).ifBlank { "cedula-fiscal.pdf" },
            hash,
        )
    } catch (error: Throwable) {
        // Any failure, including cancellation, removes the target so no partial or rejected copy
        // remains.
        target.delete()
        throw error
    }
}

suspend fun importCustomerTaxPdf(context: Context, uri: Uri): LocalCustomerTaxPdf =
    withContext(Dispatchers.IO) {
        // If the provider returns no cursor, no row or a null name, the default name is used.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: "cedula-fiscal.pdf"
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("No se pudo abrir el PDF seleccionado.")
        // No expected hash is passed, so only the size, emptiness and header checks apply;
        // saveCustomerTaxPdf closes the stream.
        saveCustomerTaxPdf(context, name, input)
    }

suspend fun readCustomerTaxPdf(
    context: Context,
    pdf: LocalCustomerTaxPdf,
    catalogs: CustomerCatalogs,
    onRows: (List<String>) -> Unit = {},
    onProgress: (page: Int, pageCount: Int) -> Unit = { _, _ -> },
): CustomerTaxSuggestion = withContext(Dispatchers.IO) {
    val renderer = PdfPreviewClient(context)
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
        // One 120-second budget covers inspection, every render and all recognition for the whole
        // document.
        withTimeout(120_000) {
            val preflight = renderer.inspect(pdf.file)
            // The renderer must not run under this app's own uid.
            if (preflight.getInt("rendererUid") == Process.myUid()) {
                throw IOException("No se pudo abrir el lector protegido de PDF.")
            }
            val pages = preflight.getInt("pages")
            // A report of zero pages is rejected as well as one over eight.
            if (pages !in 1..8) {
                throw IOException("Para lectura automática, selecciona una cédula de hasta 8 páginas.")
            }
            val rows = mutableListOf<String>()
            repeat(pages) { page ->
                coroutineContext.ensureActive()
                // Progress is 1-based and reported before each render: a 3-page file reports 1/3,
                // 2/3, then 3/3.
                withContext(Dispatchers.Main) { onProgress(page + 1, pages) }
                val bitmap = renderer.render(pdf.file, page, 1_700)
                val text = try {
                    suspendCancellableCoroutine<Text> { continuation ->
                        recognizer.process(InputImage.fromBitmap(bitmap, 0))
                            .addOnCompleteListener { task ->
                                bitmap.recycle()
                                // After cancellation, the listener still recycles the bitmap but
                                // does not resume the continuation.
                                if (!continuation.isActive) return@addOnCompleteListener
                                if (task.isSuccessful) continuation.resume(task.result)
                                else {
                                    continuation.resumeWithException(
                                        IOException("No se pudo leer esta página. Puedes completar los datos manualmente."),
                                    )
                                }
                            }
                    }
                } catch (error: Throwable) {
                    // On cancellation the bitmap is left to the pending completion listener; other
                    // errors recycle it here unless it is already recycled.
                    if (!bitmap.isRecycled && error !is CancellationException) bitmap.recycle()
                    throw error
                }
                // Lines without a bounding box are dropped, and the rest are ordered top to bottom
                // by vertical centre.
                val lines = text.textBlocks.flatMap { it.lines }
                    .filter { it.boundingBox != null }
                    .sortedBy { it.boundingBox!!.centerY() }
                // A line joins the last row when its centre is close to that row's average centre.
                val grouped = mutableListOf<MutableList<Text.Line>>()
                lines.forEach { line ->
                    val box = line.boundingBox!!
                    val current = grouped.lastOrNull()
                    val average = current?.map { it.boundingBox!!.centerY() }?.average()
                    if (current == null || average == null || abs(box.centerY() - average) > box.height() * 0.55) {
                        grouped += mutableListOf(line)
                    } else current += line
                }
                // Within a row, lines are ordered left to right and joined by single spaces; rows
                // from every page accumulate in page order.
                grouped.forEach { row ->
                    rows += row.sortedBy { it.boundingBox!!.left }.joinToString(" ") { it.text }
                }
            }
            val captured = rows.toList()
            // Called on the IO dispatcher, unlike onProgress.
            onRows(captured)
            parseCustomerTaxDocument(rows, catalogs)
        }
    } catch (error: PdfPreviewException) {
        // Renderer failures reach callers as IOException carrying the text from pdfPreviewMessage.
        throw IOException(error.pdfPreviewMessage())
    } catch (error: TimeoutCancellationException) {
        // The timeout becomes an IOException, so callers see a read failure rather than a
        // cancellation.
        throw IOException("La lectura tardó demasiado. Puedes reintentar o completar los datos manualmente.")
    } finally {
        recognizer.close()
        renderer.close()
    }
}
