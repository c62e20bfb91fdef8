/*
 * Shows a full-screen dialog where the user picks photos from the current service and shares them
 * or saves them to a folder they choose. The caller's BulkEvidenceState supplies the photos,
 * previews, loading and busy flags, progress counts and a result message. This screen holds only
 * the selection, a flag for the open folder picker and a local message. Saving first stores the
 * chosen ids, then opens the system folder picker and passes those ids with the returned folder
 * Uri to onSave. While an operation runs or the picker is open, dismissal and every control are
 * disabled.
 */
package autos.docar.talleres.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import autos.docar.talleres.feature.dashboard.BulkEvidenceState
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen

@Composable
fun BulkEvidenceScreen(
    state: BulkEvidenceState,
    onDismiss: () -> Unit,
    onShare: (Set<Long>) -> Unit,
    onSave: (Set<Long>, Uri?) -> Unit,
    onCancel: () -> Unit,
    downloadFolderHint: Uri? = null
) {
    // The selection is keyed on the scope id and origin, so switching to another service resets it
    // to empty. It is kept as a LongArray so rememberSaveable can save it across recreation.
    var selected by rememberSaveable(state.scope.id, state.scope.origin) { mutableStateOf(longArrayOf()) }
    // This stays true from the picker launch until its result arrives, and while true it blocks
    // dismissal and all buttons through blocked.
    var awaitingFolder by rememberSaveable { mutableStateOf(false) }
    // A copy of the ids taken when the picker launches. The result callback reads this copy rather
    // than the live selection.
    var folderSelection by rememberSaveable { mutableStateOf(longArrayOf()) }
    // A local status text that takes priority over state.message when both exist.
    var localMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Ids no longer in state.photos are dropped here. For example, selected {1, 2, 5} with photos
    // {1, 2, 3} gives {1, 2}. All counts, buttons and callbacks use this pruned set.
    val selectedIds = selected.toSet().intersect(state.photos.map { it.id }.toSet())
    val blocked = state.busy || awaitingFolder
    // The result callback clears awaitingFolder first, so the screen unblocks whether or not a
    // folder was chosen.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        awaitingFolder = false
        // A null Uri means the user left the picker without choosing a folder. onSave is not
        // called and a cancellation notice is shown.
        if (uri == null) {
            localMessage = "Descarga cancelada. No se guardó ningún archivo."
        } else {
            localMessage = null
            // onSave gets the ids copied at launch, not the current selection.
            onSave(folderSelection.toSet(), uri)
        }
        // The copy is cleared on both branches, after it has been used.
        folderSelection = longArrayOf()
    }
    Dialog(
        onDismissRequest = { if (!blocked) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // System back uses the same guard as onDismissRequest, so neither closes the dialog while
        // blocked.
        BackHandler { if (!blocked) onDismiss() }
        Surface(modifier = Modifier.fillMaxSize().testTag("bulk_evidence_screen"), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PhotoLibrary, null, tint = docarBlue)
                    Text("Seleccionar fotos", Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = onDismiss, enabled = !blocked) { Icon(Icons.Filled.Close, contentDescription = "Cerrar") }
                }
                Text("Elige fotos de este servicio para compartir o guardar. Cada casilla selecciona una sola foto.", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Because selectedIds is always a subset of the photo ids, equal sizes mean
                    // every photo is selected. An empty list never shows as checked. Toggling
                    // replaces the selection with either every id or none.
                    Checkbox(
                        checked = state.photos.isNotEmpty() && selectedIds.size == state.photos.size,
                        onCheckedChange = { selected = if (it) state.photos.map { photo -> photo.id }.toLongArray() else longArrayOf(); localMessage = null },
                        enabled = !blocked && state.photos.isNotEmpty(),
                        modifier = Modifier.testTag("bulk_select_all")
                    )
                    Text("Todas", Modifier.weight(1f))
                    Text("${selectedIds.size} seleccionadas", color = docarBlue)
                }
                if (state.loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Cargando vistas previas…", style = MaterialTheme.typography.labelSmall)
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f).testTag("bulk_photo_grid"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying items by photo id keeps each card's identity when the list changes.
                    itemsIndexed(state.photos, key = { _, item -> item.id }) { index, photo ->
                        val checked = photo.id in selectedIds
                        BulkEvidencePhotoCard(
                            item = photo,
                            index = index,
                            total = state.photos.size,
                            checked = checked,
                            enabled = !blocked,
                            thumbnail = state.previews[photo.id],
                            onToggle = {
                                val id = photo.id
                                selected = (if (checked) selectedIds - id else selectedIds + id).toLongArray()
                                localMessage = null
                            }
                        )
                    }
                }
                if (state.photos.isEmpty()) Text("No hay fotos disponibles en este servicio.")
                // A local message, such as a picker failure or cancellation, hides state.message
                // until a selection change or an action clears it.
                val message = localMessage ?: state.message
                if (message != null) {
                    // Height is capped at 120dp and the text scrolls, so long results cannot push
                    // the buttons off screen.
                    Text(message, Modifier.heightIn(max = 120.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp).testTag("bulk_result"), style = MaterialTheme.typography.bodySmall)
                }
                if (state.busy) {
                    // A total of 0 shows 0f instead of dividing by zero. For example, progress 3
                    // with total 12 fills 0.25 of the bar.
                    LinearProgressIndicator(progress = { if (state.total == 0) 0f else state.progress.toFloat() / state.total }, modifier = Modifier.fillMaxWidth())
                    Text("${state.progress} de ${state.total} fotos procesadas", Modifier.testTag("bulk_progress"))
                    // Once cancelling is set, the button is disabled and its label says the
                    // operation stops after the current file.
                    TextButton(onClick = onCancel, enabled = !state.cancelling) { Text(if (state.cancelling) "Cancelando al terminar el archivo actual…" else "Cancelar operación") }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = { localMessage = null; onShare(selectedIds) },
                            enabled = selectedIds.isNotEmpty() && !blocked,
                            modifier = Modifier.weight(1f).testTag("bulk_share"),
                            colors = ButtonDefaults.buttonColors(containerColor = docarGreen)
                        ) { Icon(Icons.Filled.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Compartir") }
                        // The ids are copied and awaitingFolder is set before launch, so the
                        // callback finds them even if the result comes back quickly.
                        Button(
                            onClick = {
                                folderSelection = selectedIds.toLongArray()
                                awaitingFolder = true
                                try {
                                    // downloadFolderHint is passed as the picker's starting
                                    // location and may be null.
                                    folderPicker.launch(downloadFolderHint)
                                } catch (_: Exception) {
                                    // If the launch throws, awaitingFolder is reset so the screen
                                    // does not stay blocked with no result on the way.
                                    awaitingFolder = false
                                    localMessage = "No se pudo abrir el selector de carpetas."
                                }
                            },
                            enabled = selectedIds.isNotEmpty() && !blocked,
                            modifier = Modifier.weight(1f).testTag("bulk_save")
                        ) { Icon(Icons.Filled.FolderOpen, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Guardar…" else "Guardar") }
                    }
                }
                // This hint is always shown, whether or not an operation is running.
                Text(
                    "Compartir abre otra aplicación; confirma el envío allí.",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
