/*
 * Selects a service's image evidence, runs a cancellable batch save with progress reporting, and
 * writes evidence files into a new folder inside a document tree the user granted. The batch loop
 * does no storage work itself; it only calls the save lambda it is given. The two document helpers
 * create a uniquely named folder and write one size-checked copy per file into it.
 */
package autos.docar.talleres.feature.dashboard

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps image evidence of this service whose id was selected; distinctBy keeps only the first
 * entry per id.
 */
fun selectedServicePhotos(
    photos: List<WorkshopEvidenceData>,
    serviceId: Long,
    ids: Set<Long>,
): List<WorkshopEvidenceData> = photos
    .filter { it.customerServiceId == serviceId && it.mimeType.startsWith("image/") && it.id in ids }
    .distinctBy { it.id }

/**
 * Narrows the scope's report evidence to selected images, without removing duplicates.
 */
fun selectedReportPhotos(state: BulkEvidenceState, ids: Set<Long>): List<WorkshopEvidenceData> =
    reportServiceEvidences(state.scope, state.photos).filter { it.mimeType.startsWith("image/") && it.id in ids }

suspend fun saveEvidenceBatch(
    photos: List<WorkshopEvidenceData>,
    shouldCancel: () -> Boolean,
    onProgress: (completed: Int, total: Int) -> Unit,
    save: suspend (WorkshopEvidenceData) -> Unit,
): BulkSaveResult {
    var saved = 0
    val failed = mutableListOf<Long>()
    // Cancellation is checked before each photo, so a stop returns the counts so far. Example:
    // with three photos where the second fails, progress runs (1,3), (2,3), (3,3), and the result
    // holds two saved and one failed id.
    photos.forEachIndexed { index, photo ->
        if (shouldCancel()) return BulkSaveResult(saved, failed, true)
        try {
            save(photo)
            saved++
        } catch (error: Exception) {
            // Coroutine cancellation is rethrown; any other error only records the id and the loop
            // moves on.
            if (error is CancellationException) throw error else failed += photo.id
        }
        onProgress(index + 1, photos.size)
    }
    return BulkSaveResult(saved, failed, shouldCancel())
}

fun createEvidenceExportFolder(
    resolver: ContentResolver,
    tree: Uri,
    serviceId: Long,
): Uri {
    val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    // The timestamp and UUID fragment give each export of the same service its own folder.
    val name = "Docar-servicio-$serviceId-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
    return DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, name)
        ?: throw IOException("No se pudo crear la carpeta de destino")
}

suspend fun saveEvidenceOriginal(resolver: ContentResolver, folder: Uri, item: EvidenceShareFile): Unit = withContext(Dispatchers.IO) {
    // Strips any path part, so "a/b\c.jpg" becomes "c.jpg" and is saved as "42-c.jpg" for id 42.
    val raw = item.evidence.filename.substringAfterLast('/').substringAfterLast('\\').ifBlank { "foto-${item.evidence.id}.jpg" }
    val target = DocumentsContract.createDocument(resolver, folder, item.evidence.mimeType, "${item.evidence.id}-$raw")
        ?: throw IOException("No se pudo crear la imagen")
    try {
        resolver.openOutputStream(target, "w")?.use { output ->
            FileInputStream(item.file).use { input -> input.copyTo(output) }
        } ?: throw IOException("Carpeta no disponible")
        // Read the written document back to make sure it matches the source size.
        val copiedBytes = resolver.openInputStream(target)?.use { input ->
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            total
        }
        // A stream that cannot be reopened gives null and fails this check too.
        if (copiedBytes != item.file.length()) throw IOException("Imagen incompleta")
    } catch (error: Exception) {
        // A failed or partial copy is deleted; errors from the delete are ignored so the original
        // error is rethrown.
        runCatching { DocumentsContract.deleteDocument(resolver, target) }
        throw error
    }
}
