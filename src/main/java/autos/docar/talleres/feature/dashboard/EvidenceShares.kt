/*
 * Downloads evidence originals into a per-share cache folder and, for bulk export, saves photos
 * one at a time into a new folder inside a user-chosen document tree. prepareEvidenceShare is the
 * shared download step: it writes each response body to a file and deletes the whole folder on any
 * failure or cancellation. discardPreparedEvidence removes those files once they are no longer
 * needed. processBulkEvidence wraps each photo in a one-item share, hands that file to
 * saveEvidenceOriginal, discards it right after and builds a Spanish summary from the batch
 * counts.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopEvidenceData
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Downloads each evidence's original, in order, into one new folder under the cache. A failed
 * download removes what was prepared and throws EvidenceFileException for that evidence, so a
 * share is never incomplete.
 */
internal suspend fun prepareEvidenceShare(
    cacheDir: File,
    evidences: List<WorkshopEvidenceData>,
    progress: (Int, Int) -> Unit = { _, _ -> },
    shouldCancel: () -> Boolean = { false },
    fetch: suspend (WorkshopEvidenceData) -> Response<ResponseBody>,
): EvidenceShare {
    // A random UUID folder keeps concurrent shares apart, and everything for this share lives
    // under it, so one recursive delete undoes it.
    val directory = File(cacheDir, "evidence-share/${UUID.randomUUID()}").apply { mkdirs() }
    val files = mutableListOf<EvidenceShareFile>()
    try {
        evidences.forEachIndexed { index, evidence ->
            if (shouldCancel()) throw kotlinx.coroutines.CancellationException("Cancelado")
            val response = fetch(evidence)
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                // The error body is closed before throwing; a 404 becomes EvidenceFileException
                // wrapping IOException("HTTP 404").
                response.errorBody()?.close()
                throw EvidenceFileException(evidence.id, java.io.IOException("HTTP ${response.code()}"))
            }
            // Any / or \ path part is stripped so the name stays inside the folder, and a blank
            // name falls back to evidencia-<id>; the id prefix on the next line keeps two
            // evidences with the same name apart.
            val name = evidence.filename.substringAfterLast('/').substringAfterLast('\\').ifBlank { "evidencia-${evidence.id}" }
            val file = File(directory, "${evidence.id}-$name")
            // The copy runs on the IO dispatcher, and both streams are closed even when the copy
            // fails.
            withContext(Dispatchers.IO) { body.use { input -> file.outputStream().use { input.byteStream().copyTo(it) } } }
            files += EvidenceShareFile(evidence, file)
            // Reports a 1-based count of finished files: with three evidences the calls are (1,3),
            // (2,3) and (3,3).
            progress(index + 1, evidences.size)
        }
    } catch (error: Exception) {
        // Catching Exception also covers CancellationException, so a cancelled share leaves no
        // files behind before the error is rethrown.
        directory.deleteRecursively()
        throw error
    }
    return EvidenceShare(files)
}

/** Removes the prepared files of a share that will not be used. */
internal fun discardPreparedEvidence(share: EvidenceShare) {
    // Deletes each distinct parent folder, which for a share from prepareEvidenceShare is its
    // single UUID folder; an empty share deletes nothing.
    share.files.mapNotNull { it.file.parentFile }.distinct().forEach { it.deleteRecursively() }
}

/**
 * examined is filled as saved plus failed photos.
 */
internal class BulkEvidenceOutput(
    val cancelled: Boolean,
    val succeeded: Int,
    val requested: Int,
    val summary: String,
    val examined: Int,
)

/**
 * Saves the selected photos' originals, one at a time, into a new Docar folder inside the chosen
 * folder tree, and sums up how it went.
 */
internal suspend fun processBulkEvidence(
    api: DocarApiService,
    app: Application,
    token: String,
    serviceId: Long,
    bulk: BulkEvidenceState,
    selected: List<WorkshopEvidenceData>,
    destination: Uri,
    shouldCancel: () -> Boolean,
    onProgress: (Int, Int) -> Unit,
): BulkEvidenceOutput {
    val resolver = app.contentResolver
    val result = try {
        val folder = withContext(Dispatchers.IO) { createEvidenceExportFolder(resolver, destination, serviceId) }
        saveEvidenceBatch(selected, shouldCancel, onProgress) { photo ->
            val share = prepareEvidenceShare(app.cacheDir, listOf(photo)) {
                api.workshopEvidenceContent("Bearer $token", UUID.randomUUID().toString(), it.id)
            }
            try {
                saveEvidenceOriginal(resolver, folder, share.files.single())
            } finally {
                // finally removes the cached copy whether saving succeeded or threw.
                discardPreparedEvidence(share)
            }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown instead of reported, so the coroutine still ends cancelled.
        if (error is kotlinx.coroutines.CancellationException) throw error
        return BulkEvidenceOutput(false, 0, selected.size, "No se pudo crear la carpeta de destino. Revisa el acceso a la carpeta elegida.", 0)
    }
    val failedNames = selected.filter { it.id in result.failedIds }.joinToString(", ") { photo ->
        "Foto ${bulk.photos.indexOfFirst { it.id == photo.id } + 1}"
    }
    val summary = buildString {
        append("${result.saved} de ${selected.size} fotos guardadas en una nueva carpeta Docar dentro de la carpeta elegida.")
        if (result.failedIds.isNotEmpty()) append(" No se pudieron guardar: $failedNames. Puedes seleccionarlas y reintentar.")
        if (result.cancelled) append(" Operación cancelada; se conservan las fotos ya guardadas.")
    }
    /**
     * With 5 selected, 3 saved and 1 failed, the summary starts "3 de 5" and examined is 4.
     */
    return BulkEvidenceOutput(result.cancelled, result.saved, selected.size, summary, result.saved + result.failedIds.size)
}
