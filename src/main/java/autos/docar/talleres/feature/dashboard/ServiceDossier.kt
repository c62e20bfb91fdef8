/*
 * Saves a downloaded PDF into a fresh cache folder and checks it, then builds a send intent that
 * shares it by content URI. The save either returns a PDF that passed every check or deletes its
 * folder and rethrows.
 */
package autos.docar.talleres.feature.dashboard

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun saveServiceDossier(
    cache: File,
    key: String,
    body: ResponseBody,
): File = withContext(Dispatchers.IO) {
    // The random folder name keeps downloads apart, so mkdirs returning false means the folder
    // could not be made.
    val directory = File(cache, "service-dossiers/${UUID.randomUUID()}")
    // Characters other than letters, digits, underscore and hyphen become hyphens, so key "A/12 b"
    // gives Expediente-A-12-b.pdf.
    val file = File(directory, "Expediente-${key.replace(Regex("[^a-zA-Z0-9_-]"), "-")}.pdf")
    try {
        check(directory.mkdirs()) { "No se pudo preparar el almacenamiento." }
        body.use { source ->
            val contentLength = source.contentLength()
            file.outputStream().use { target -> source.byteStream().use { it.copyTo(target) } }
            // A negative content length means the server did not declare one.
            check(file.length() > 0L && (contentLength < 0L || contentLength == file.length())) {
                "El PDF está incompleto. Vuelve a intentar."
            }
        }
        file.inputStream().use { input ->
            val header = ByteArray(5)
            // A file shorter than five bytes, or one not starting with "%PDF-", fails here.
            check(input.read(header) == 5 && header.toString(Charsets.US_ASCII) == "%PDF-") {
                "El servidor no devolvió un PDF válido."
            }
        }
        // PdfRenderer must parse the file and find at least one page.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                check(renderer.pageCount > 0) { "El PDF no contiene páginas." }
            }
        }
        file
    } catch (error: Exception) {
        body.close()
        directory.deleteRecursively()
        throw error
    }
}

internal fun serviceDossierShareIntent(
    context: Context,
    file: File,
): Intent {
    // getUriForFile throws if the file lies outside the provider's configured paths.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    return Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // ClipData with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the URI.
        clipData = ClipData.newUri(context.contentResolver, "Expediente del servicio", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
