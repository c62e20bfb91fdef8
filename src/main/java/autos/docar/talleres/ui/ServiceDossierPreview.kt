/*
 * Shows a generated service dossier PDF in a full-screen dialog, page by page, and offers to share
 * it through the system chooser. The file comes from WorkshopReportsState. Its page count is read
 * off the main thread, and then each list item renders its own bitmap with renderDossierPage and
 * passes it to ZoomableDossierPage. Failures while counting, rendering or opening the chooser go
 * into a local message that takes precedence over the state's own error.
 */
package autos.docar.talleres.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import autos.docar.talleres.feature.dashboard.WorkshopReportsState
import autos.docar.talleres.feature.dashboard.serviceDossierShareIntent
import autos.docar.talleres.ui.theme.docarGreen
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onClose is wired to both dialog dismissal and the close icon. onRetry is only invoked from the
 * retry button; the local message is not cleared here when it is pressed.
 */
@Composable
fun ServiceDossierPreview(
    state: WorkshopReportsState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    val file = state.dossierFile
    val context = LocalContext.current
    // Keyed on file, so a different File (by path equality) starts with no local error, while the
    // same path keeps any earlier message.
    var localError by remember(file) { mutableStateOf<String?>(null) }
    // Restarts whenever file changes and starts at 0, so no pages are listed and sharing stays
    // disabled until the count arrives.
    val count by produceState(0, file) {
        if (file == null) {
            value = 0
        } else {
            value = try {
                withContext(Dispatchers.IO) {
                    // The descriptor and renderer are opened only to read pageCount, and both are
                    // closed by use even when opening the PDF throws.
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                        PdfRenderer(fd).use { it.pageCount }
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from a file change or the dialog leaving
                // composition ends the coroutine quietly instead of showing a failure message.
                throw cause
            } catch (_: Exception) {
                // Together with the fallback value 0 below, this leaves an empty list and a
                // disabled share button.
                localError = "No se pudo abrir el PDF. Vuelve a intentar."
                0
            }
        }
    }
    // Turning off the platform default width lets the Surface cover the whole screen instead of a
    // narrow dialog.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().testTag("service_dossier_preview")) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Expediente del servicio", style = MaterialTheme.typography.titleLarge)
                        Text(state.dossierRow?.reference.orEmpty(), style = MaterialTheme.typography.labelMedium)
                    }
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar expediente")
                    }
                }
                Text(
                    "Revisa los datos y las fotos antes de compartir. No modifica el servicio ni el presupuesto.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Separa dos dedos para ampliar. Doble toque para ampliar o restablecer.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (state.dossierLoading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Preparando el expediente completo…")
                }
                // Either error source shows the same retry button, and any error also disables
                // sharing.
                val error = localError ?: state.dossierError
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onRetry) { Text("Reintentar") }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).testTag("service_dossier_pages"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The file check yields zero items when there is no file, whatever value count
                    // still holds.
                    items(if (file != null) count else 0) { index ->
                        key(file, index) {
                            Text(
                                "Página ${index + 1} de $count",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Each item renders its page on the IO dispatcher and stays null until
                            // done, so only the page label shows meanwhile. A failure sets the
                            // shared message and leaves that item without an image.
                            val page by produceState<Bitmap?>(null, file, index) {
                                value = try {
                                    withContext(Dispatchers.IO) { renderDossierPage(requireNotNull(file), index) }
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (_: Exception) {
                                    localError = "No se pudo mostrar una página del PDF. Vuelve a intentar."
                                    null
                                }
                            }
                            // A local copy is needed because a delegated property cannot be
                            // smart-cast to non-null.
                            val ready = page
                            if (ready != null) {
                                ZoomableDossierPage(requireNotNull(file), index, ready)
                            }
                        }
                    }
                }
                // requireNotNull matches the enabled condition, which already demands a file. Any
                // exception from building the share intent or starting the chooser becomes a
                // visible message instead of a crash.
                Button(
                    onClick = {
                        try {
                            context.startActivity(
                                Intent.createChooser(
                                    serviceDossierShareIntent(context, requireNotNull(file)),
                                    "Compartir expediente",
                                ),
                            )
                        } catch (_: Exception) {
                            localError = "No se pudo abrir Compartir. Intenta nuevamente."
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("share_service_dossier"),
                    enabled = file != null && count > 0 && error == null && !state.dossierLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = docarGreen),
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Compartir expediente", color = Color.White)
                }
                Text(
                    "Confirma el envío en la aplicación que elijas.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Reopens the file for every call, so each page render is independent of the count and of other
 * pages. For a 612×792 page, 4,000,000 / (792/612) ≈ 3,090,909, whose square root is about 1758,
 * so the width is min(1000, 1758) = 1000. For a 100×10,000 page, the cap gives a width of 200.
 */
fun renderDossierPage(file: File, index: Int, requestedWidth: Int = 1_000): Bitmap =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            renderer.openPage(index).use { page ->
                // Keeps the bitmap at roughly four million pixels at most, preserving the page's aspect ratio.
                val width = minOf(
                    requestedWidth,
                    sqrt(4_000_000.0 / (page.height.toDouble() / page.width)).toInt(),
                ).coerceAtLeast(1)
                // Integer arithmetic truncates: 1000 × 792 / 612 gives 1294, and 200 × 10,000 /
                // 100 gives 20,000, which is exactly four million pixels.
                val height = width * page.height / page.width
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                    // A new ARGB_8888 bitmap is transparent, and PdfRenderer draws only page
                    // content, so areas with no content would otherwise show whatever lies behind
                    // the image.
                    eraseColor(android.graphics.Color.WHITE)
                    // Passing no clip and no transform scales the whole page to fill the bitmap.
                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
