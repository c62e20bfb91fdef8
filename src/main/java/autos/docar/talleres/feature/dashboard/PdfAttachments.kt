/*
 * Validates, downloads and shares PDF evidence attachments. savePdfAttachment streams a response
 * body into its own fresh folder under the given cache directory, with a 52,428,800-byte limit. It
 * then checks the "%PDF-" header and deletes the folder if any step fails.
 * pdfAttachmentShareIntent turns the saved file into a content URI that another app can read.
 */
package autos.docar.talleres.feature.dashboard

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.pdf.PdfPreviewException
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Parameters after ';' are dropped, so "application/pdf; charset=binary" counts as a PDF, and a
 * ".pdf" filename is enough even when the mime type says something else.
 */
internal fun isPdfAttachment(evidence: WorkshopEvidenceData): Boolean =
    evidence.mimeType.substringBefore(';').trim()
        .equals("application/pdf", ignoreCase = true) ||
        evidence.filename.endsWith(".pdf", ignoreCase = true)

internal suspend fun savePdfAttachment(
    cache: File,
    evidence: WorkshopEvidenceData,
    body: ResponseBody,
): File = withContext(Dispatchers.IO) {
    // A random folder per call keeps concurrent downloads with the same filename apart, and lets
    // cleanup delete only this attempt's files.
    val directory = File(cache, "evidence-preview/pdf-${UUID.randomUUID()}")
    try {
        // If the folder cannot be created, or already exists, check throws and the catch block
        // still runs.
        check(directory.mkdirs())
        // Only the last path segment is kept, so "a/b\\Factura 1.pdf" becomes "Factura-1.pdf".
        val filename = evidence.filename
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "-")
            .trim('-', '.')
            .take(100)
            .ifBlank { "documento.pdf" }
        val file = File(directory, filename)
        body.use { response ->
            if (response.contentLength() > 52_428_800L) throw PdfPreviewException("large")
            response.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1_024)
                    var total = 0L
                    while (true) {
                        // Cancellation is checked between 8 KiB chunks, and the resulting
                        // exception goes through the same cleanup.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > 52_428_800L) {
                            throw PdfPreviewException("large")
                        }
                        output.write(buffer, 0, read)
                    }
                    if (total == 0L) throw PdfPreviewException("incomplete")
                    // A size mismatch is only detected when the server declared a length.
                    if (response.contentLength() >= 0L && total != response.contentLength()) {
                        throw PdfPreviewException("incomplete")
                    }
                }
            }
        }
        // Reads the first five bytes of the saved file as the PDF signature; a file of one to four
        // bytes fails here as "invalid".
        val signature = file.inputStream().use { input ->
            ByteArray(5).also { bytes ->
                if (input.read(bytes) != bytes.size) throw PdfPreviewException("invalid")
            }.toString(Charsets.US_ASCII)
        }
        if (signature != "%PDF-") throw PdfPreviewException("invalid")
        file
    } catch (error: Exception) {
        body.close()
        directory.deleteRecursively()
        throw error
    }
}

internal fun pdfAttachmentShareIntent(context: Context, file: File): Intent {
    // The authority must match a FileProvider declared as the package name plus ".fileprovider".
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION grants the receiving app read
        // access to the URI.
        clipData = ClipData.newUri(
            context.contentResolver,
            "Documento adjunto",
            uri,
        )
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return intent
}
