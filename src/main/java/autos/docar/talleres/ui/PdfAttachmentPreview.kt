/*
 * Shows a PDF file in a full-screen dialog as a scrolling list of zoomable page previews, with
 * retry and share actions. PdfAttachmentPreview takes an opened evidence record, pulls out its
 * file and filename, and passes them to PrivatePdfPreview. PrivatePdfPreview keeps one
 * PdfPreviewClient for each file and retry attempt. A launched effect writes the page count,
 * loading flag and error into shared states. Each page in the list then produces its own bitmap
 * through that same client. The client is also handed to PdfRendererDisposable, so its dispose
 * step runs whenever that keyed block leaves composition.
 */
package autos.docar.talleres.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import autos.docar.talleres.core.pdf.PdfPreviewClient
import autos.docar.talleres.feature.dashboard.WorkshopEvidenceOpen
import autos.docar.talleres.feature.dashboard.pdfAttachmentShareIntent
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import java.io.File

/**
 * The title and allowShare parameters keep their defaults, so the share button is shown.
 */
@Composable
fun PdfAttachmentPreview(
    opened: WorkshopEvidenceOpen,
    onClose: () -> Unit,
    onShare: ((File) -> Unit)? = null,
) = PrivatePdfPreview(
    file = opened.file,
    filename = opened.evidence.filename,
    onClose = onClose,
    onShare = onShare,
)

@Composable
fun PrivatePdfPreview(
    file: File,
    filename: String,
    onClose: () -> Unit,
    onShare: ((File) -> Unit)? = null,
    title: String = "Documento adjunto",
    allowShare: Boolean = true,
) {
    val context = LocalContext.current
    // Remembered per file, so opening a different file starts again at 0. Each increment changes
    // the key below.
    var attempt by remember(file) { mutableIntStateOf(0) }
    // usePlatformDefaultWidth = false lets the dialog fill the screen. With decorFitsSystemWindows
    // = false, the status and navigation bar paddings below keep content clear of the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize().testTag("pdf_attachment_preview")) {
            // Bumping the attempt recreates the renderer and reloads the whole document.
            key(file, attempt) {
                // Remembered inside the key block, so each new file or attempt gets a fresh client
                // and fresh count, loading and error states.
                val renderer = remember { PdfPreviewClient(context) }
                // The MutableState objects are kept, not just their values, so inspectPdfPages can
                // write to them directly.
                val pagesState = remember { mutableIntStateOf(0) }
                val loadingState = remember { mutableStateOf(true) }
                val errorState = remember { mutableStateOf<String?>(null) }
                val pages by pagesState
                val loading by loadingState
                val error by errorState
                var shareError by remember { mutableStateOf<String?>(null) }
                // Keyed on the renderer, so it is disposed when a retry, a new file or closing the
                // dialog drops this key block.
                DisposableEffect(renderer) { PdfRendererDisposable(renderer) }
                // The renderer only changes with the key, so the page inspection runs once for
                // each file and attempt.
                LaunchedEffect(renderer) { inspectPdfPages(renderer, file, pagesState, errorState, loadingState) }
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                title,
                                style = MaterialTheme.typography.titleLarge,
                                color = docarBlue,
                            )
                            Text(filename, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Cerrar visor privado") }
                    }
                    Text(
                        "Solo consulta · el documento original no se modifica.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Separa dos dedos para ampliar. Doble toque para ampliar o restablecer.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (loading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("Abriendo PDF…", style = MaterialTheme.typography.bodySmall)
                    }
                    error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("pdf_attachment_error"),
                        )
                        // Recreates the whole keyed block: the renderer, the page count and every
                        // page's bitmap, error and retry state.
                        TextButton({ attempt += 1 }) { Text("Reintentar") }
                    }
                    LazyColumn(
                        Modifier.weight(1f).testTag("pdf_attachment_pages"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by index, so each page keeps its own remembered state
                        // while scrolling. When pages is 0 the list is empty.
                        items(pages, key = { it }) { index ->
                            Text("Página ${index + 1} de $pages", style = MaterialTheme.typography.labelMedium)
                            val pageErrorState = remember { mutableStateOf<String?>(null) }
                            val pageError by pageErrorState
                            // Counts retries for this page alone. It is a key of produceState
                            // below, so bumping it re-renders only this page.
                            var pageAttempt by remember { mutableIntStateOf(0) }
                            // Starts as null and restarts when the renderer, page index or
                            // pageAttempt changes. producePdfPreview runs in the producer scope
                            // and may set pageErrorState.
                            val preview by produceState<Bitmap?>(null, renderer, index, pageAttempt) {
                                producePdfPreview(renderer, file, index, pageErrorState)
                            }
                            // Copying the delegated value into a local lets the null check
                            // smart-cast it to Bitmap.
                            val image = preview
                            when {
                                image != null -> {
                                    // For a 1240×1754 bitmap the ratio is about 0.707. A 100×1000
                                    // strip gives 0.1, which is raised to 0.2, and anything wider
                                    // than 5:1 is capped at 5.
                                    val aspectRatio = (
                                        image.width.toFloat() /
                                            image.height.toFloat()
                                        ).coerceIn(0.2f, 5f)
                                    // renderDetail renders the same page again through the shared
                                    // renderer. ZoomableDossierPage decides when to call it.
                                    ZoomableDossierPage(
                                        file = file,
                                        index = index,
                                        preview = image,
                                        tagPrefix = "attachment",
                                        viewportAspectRatio = aspectRatio,
                                        renderDetail = {
                                            renderPdfPage(
                                                renderer = renderer,
                                                file = file,
                                                index = index,
                                            )
                                        },
                                    )
                                }
                                // Only reached while there is no bitmap. Retrying here leaves the
                                // other pages untouched.
                                pageError != null -> Column {
                                    Text(requireNotNull(pageError), color = MaterialTheme.colorScheme.error)
                                    TextButton({ pageAttempt += 1 }) { Text("Reintentar") }
                                }
                                else -> Box(
                                    Modifier.fillMaxWidth().height(180.dp),
                                    contentAlignment = Alignment.Center,
                                ) { CircularProgressIndicator() }
                            }
                        }
                    }
                    // Nothing in this code clears shareError except recreating the keyed block
                    // through the document retry.
                    shareError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // When allowShare is false, no share button is shown at all.
                    if (allowShare) Button(
                        onClick = {
                            try {
                                // invoke returns Unit, which is never null, so the chooser path
                                // runs only when onShare is null. The chooser wraps the intent
                                // built by pdfAttachmentShareIntent.
                                onShare?.invoke(file) ?: context.startActivity(
                                    Intent.createChooser(
                                        pdfAttachmentShareIntent(context, file),
                                        "Compartir PDF adjunto",
                                    )
                                )
                            } catch (_: Exception) {
                                shareError = "No se pudo abrir Compartir. Vuelve a intentar."
                            }
                        },
                        enabled = !loading && pages > 0 && error == null,
                        modifier = Modifier.fillMaxWidth().testTag("share_pdf_attachment"),
                        colors = ButtonDefaults.buttonColors(containerColor = docarGreen),
                    ) { Text("Compartir copia…") }
                }
            }
        }
    }
}
