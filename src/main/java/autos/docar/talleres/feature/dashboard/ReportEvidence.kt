/*
 * Filters workshop evidence down to one service scope for a report, groups the media items, and
 * routes a selection either to a PDF opener or to a read-only view of its group.
 * reportEvidenceGroup builds on reportServiceEvidences, and openReportEvidenceSelection uses that
 * group to choose a callback. loadReportEvidencePreviews downloads one cover per media group, one
 * after another, into a directory and reports each result through a callback.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Duplicates by id keep only their first occurrence, so the list order of the input wins.
 */
fun reportServiceEvidences(
    scope: EvidenceServiceScope,
    evidences: List<WorkshopEvidenceData>,
): List<WorkshopEvidenceData> = evidences
    .filter { evidence -> scope.contains(evidence) }
    .distinctBy { evidence -> evidence.id }

/**
 * Only the MIME type prefix counts, so "image/png" and "video/mp4" are media, but
 * "application/pdf" is not.
 */
fun isMediaEvidence(evidence: WorkshopEvidenceData): Boolean =
    evidence.mimeType.startsWith("image/") || evidence.mimeType.startsWith("video/")

fun reportEvidenceGroup(
    scope: EvidenceServiceScope,
    evidence: WorkshopEvidenceData,
    evidences: List<WorkshopEvidenceData>,
): List<WorkshopEvidenceData> {
    val scoped = reportServiceEvidences(scope, evidences)
    // Evidence outside the scope yields an empty group rather than an error.
    val current = scoped.find { candidate -> candidate.id == evidence.id } ?: return emptyList()
    // Non-media evidence is never grouped and always stands alone.
    if (!isMediaEvidence(current)) return listOf(current)
    // Sorting by id gives the group a stable order whatever the input order was.
    return scoped
        .filter { candidate ->
            isMediaEvidence(candidate) &&
                workshopEvidenceGroupKey(candidate) == workshopEvidenceGroupKey(current)
        }
        .sortedBy { candidate -> candidate.id }
}

fun openReportEvidenceSelection(
    scope: EvidenceServiceScope,
    evidence: WorkshopEvidenceData,
    evidences: List<WorkshopEvidenceData>,
    openPdf: (WorkshopEvidenceData) -> Unit,
    openReadOnlyGroup: (List<WorkshopEvidenceData>) -> Unit,
) {
    val group = reportEvidenceGroup(scope, evidence, evidences)
    // Evidence outside the scope is ignored, and neither callback runs.
    val current = group.find { candidate -> candidate.id == evidence.id } ?: return
    if (isPdfAttachment(current)) {
        openPdf(current)
    } else {
        openReadOnlyGroup(group)
    }
}

suspend fun loadReportEvidencePreviews(
    directory: File,
    evidences: List<WorkshopEvidenceData>,
    download: suspend (Long) -> Response<ResponseBody>,
    onResult: (Long, File?) -> Unit,
) {
    // Non-media items are skipped, and each group key gets at most one download, for the cover its
    // group yields.
    evidences
        .filter { evidence -> isMediaEvidence(evidence) }
        .groupBy { evidence -> workshopEvidenceGroupKey(evidence) }
        .values
        .mapNotNull { group -> workshopEvidenceGroupCover(group) }
        .forEach { cover ->
            val preview = try {
                val response = download(cover.id)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    body.use { content ->
                        withContext(Dispatchers.IO) {
                            directory.mkdirs()
                            // Written to a temporary file first so a partial download never shows up as a preview.
                            val temporaryFile = File.createTempFile("preview-", ".tmp", directory)
                            try {
                                temporaryFile.outputStream().use { output ->
                                    content.byteStream().use { input ->
                                        input.copyTo(output)
                                    }
                                }
                                // A zero-byte download fails this check, and the catch below turns
                                // it into a null preview.
                                check(temporaryFile.length() > 0L)
                                val file = File(directory, "${cover.id}.jpg")
                                check(temporaryFile.renameTo(file))
                                file
                            } finally {
                                // Removes the temporary file when the copy, a check or the rename
                                // throws.
                                temporaryFile.delete()
                            }
                        }
                    }
                } else {
                    // Both bodies are closed so that a failed response still releases its
                    // connection.
                    body?.close()
                    response.errorBody()?.close()
                    null
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that it stops the loop, while other failures only
                // give a null preview.
                if (error is CancellationException) throw error
                null
            }
            // Runs once per cover, with null when the download failed.
            onResult(cover.id, preview)
        }
}
