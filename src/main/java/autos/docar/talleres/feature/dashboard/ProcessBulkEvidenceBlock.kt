/*
 * Runs one bulk export of workshop evidence photos as a suspendable function object. With no
 * destination it downloads the photos into a share bundle in the app cache; with one, it writes
 * each photo into a Docar folder under the chosen document tree. Progress, result text and the
 * busy flags all reach the UI through updates to the view model's state. Cancellation is polled
 * from the view model's bulkCancelRequested flag, and the finally step clears busy and cancelling
 * however the run ends.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract

import androidx.documentfile.provider.DocumentFile

import autos.docar.talleres.core.network.WorkshopEvidenceData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class ProcessBulkEvidenceBlock(
    private val viewModel: WorkshopPanelViewModel,
    private val destination: Uri?,
    private val photos: List<WorkshopEvidenceData>,
    private val current: BulkEvidenceState,
    private val token: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The same callback serves both paths; when bulkEvidence is null the safe call leaves it
        // null, so progress is dropped rather than creating state.
        val progress: (Int, Int) -> Unit = { done, total ->
            viewModel._state.update {
                it.copy(
                    bulkEvidence = it.bulkEvidence?.copy(progress = done, total = total)
                )
            }
        }
        try {
            // A null destination selects sharing: files land only in cacheDir and evidenceShare is
            // published for the UI to open.
            if (destination == null) {
                val share = prepareEvidenceShare(
                    viewModel.getApplication<Application>().cacheDir, photos, progress,
                    { viewModel.bulkCancelRequested }
                ) { photo -> viewModel.fetchWorkshopEvidenceContent(token, photo.id) }
                // Checked again after preparation because a cancel can arrive after the last
                // download; the prepared files are discarded and the thrown exception becomes the
                // cancelled message in the catch below.
                if (viewModel.bulkCancelRequested) {
                    discardPreparedEvidence(share)
                    throw CancellationException("Cancelado")
                }
                viewModel._state.update {
                    it.copy(
                        evidenceShare = share,
                        bulkEvidence = it.bulkEvidence?.copy(
                            message = "${photos.size} fotos preparadas. Confirma el envío en la aplicación que elijas; abrir Compartir no confirma el envío."
                        )
                    )
                }
            } else {
                val resolver = viewModel.getApplication<Application>().contentResolver
                // The folder lookup runs on the IO dispatcher; checkNotNull throws
                // IllegalStateException when the tree cannot be opened or the folder cannot be
                // made, which ends in the generic error message.
                val folderUri = withContext(Dispatchers.IO) {
                    val folder = DocumentFile.fromTreeUri(viewModel.getApplication<Application>(), destination)
                    // An existing Docar folder is reused, so repeated runs add files beside
                    // earlier ones instead of making a new folder.
                    val docar = folder?.findFile("Docar") ?: folder?.createDirectory("Docar")
                    checkNotNull(docar?.uri)
                }
                val result = saveEvidenceBatch(photos,
                    { viewModel.bulkCancelRequested }, progress, { photo ->
                    // Each photo gets its own file in the folder, named as saveEvidenceOriginal names it.
                    DocumentsContract.createDocument(resolver, folderUri, photo.mimeType, "${photo.id}-${photo.filename.substringAfterLast('/').substringAfterLast('\\')}")
                        ?.let { resolver.openOutputStream(it, "wt") }?.use { output ->
                        viewModel.fetchWorkshopEvidenceContent(token, photo.id).body()!!.byteStream().use { input ->
                            input.copyTo(output)
                        }
                    } ?: error("No se pudo crear el archivo en la carpeta seleccionada.")
                })
                // Labels use each photo's 1-based position in the whole current selection, not in
                // this batch: a failed photo that is third in current.photos shows as Foto 3 even
                // if only two photos were sent.
                val failedNames = photos.filter { it.id in result.failedIds }.joinToString(", ") { photo ->
                    "Foto ${current.photos.indexOfFirst { it.id == photo.id } + 1}"
                }
                viewModel._state.update {
                    it.copy(
                        bulkEvidence = it.bulkEvidence?.copy(
                            message = buildString {
                                append("${result.saved} de ${photos.size} fotos guardadas en una nueva subcarpeta Docar dentro de la carpeta elegida.")
                                if (result.failedIds.isNotEmpty()) append(" No se pudieron guardar: $failedNames. Puedes seleccionarlas y reintentar.")
                                if (result.cancelled) append(" Operación cancelada; se conservan las fotos ya guardadas.")
                            }
                        )
                    )
                }
            }
        } catch (error: Exception) {
            // Catching Exception also takes CancellationException, so a cancel here ends in a
            // message instead of propagating.
            val message = when (error) {
                is CancellationException -> "Operación cancelada. No se compartieron archivos."
                is EvidenceFileException -> "No se pudo preparar Foto ${current.photos.indexOfFirst { it.id == error.evidenceId } + 1}. No se abrió Compartir ni se compartió una selección incompleta. Revisa la conexión y vuelve a intentar."
                else -> "No se pudo completar la operación. Revisa la conexión, el espacio y el acceso a la carpeta. No se confirmó una descarga completa ni un envío."
            }
            viewModel._state.update {
                it.copy(bulkEvidence = it.bulkEvidence?.copy(message = message))
            }
        } finally {
            viewModel._state.update {
                it.copy(bulkEvidence = it.bulkEvidence?.copy(busy = false, cancelling = false))
            }
        }
    }
}
