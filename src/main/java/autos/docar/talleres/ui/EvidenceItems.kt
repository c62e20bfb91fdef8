/*
 * Compose items that draw workshop evidence: a card for a group of files, a plain row for one
 * document, and a selectable photo card for bulk selection. The group and photo cards draw their
 * image through EvidenceThumbnail, which decodes an optional local preview file or else shows the
 * file extension. Every item only reports taps through the callbacks it is given, passing the
 * evidence involved.
 */
package autos.docar.talleres.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.workshopEvidenceGroupCover
import java.io.File

/**
 * One evidence group: its cover's thumbnail (or the file type when there is none), its title and
 * size; a tap opens it, and sharing is offered unless read-only.
 */
@Composable
internal fun EvidenceGroupItem(
    group: List<WorkshopEvidenceData>,
    preview: File?,
    onOpen: (WorkshopEvidenceData) -> Unit,
    onShare: ((WorkshopEvidenceData) -> Unit)?,
    readOnly: Boolean,
    modifier: Modifier = Modifier,
    showCover: Boolean = false,
) {
    // A null cover makes the composable return before emitting anything, so the group takes no
    // space; every callback below receives this cover only.
    val cover = workshopEvidenceGroupCover(group) ?: return
    Card(modifier.clickable { onOpen(cover) }) {
        Column(Modifier.padding(6.dp)) {
            EvidenceThumbnail(cover, preview)
            Text(cover.title, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            // Singular only for exactly one: a group of 1 reads "1 archivo", a group of 3 reads "3
            // archivos".
            Text(if (group.size == 1) "1 archivo" else "${group.size} archivos", style = MaterialTheme.typography.labelSmall)
            if (showCover && cover.isCover) Text("Portada", style = MaterialTheme.typography.labelSmall)
            // Needs both a share callback and readOnly false; a null callback or a read-only view
            // hides the button.
            if (onShare != null && !readOnly) TextButton(onClick = { onShare(cover) }) { Text("Compartir") }
        }
    }
}

/** A document in a list: its title and file name; a tap opens it. */
@Composable
internal fun EvidenceItem(evidence: WorkshopEvidenceData, onOpen: (WorkshopEvidenceData) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onOpen(evidence) }.padding(vertical = 6.dp)) {
        Text(evidence.title, style = MaterialTheme.typography.bodyMedium)
        Text(evidence.filename, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun EvidenceThumbnail(evidence: WorkshopEvidenceData, preview: File?) {
    // Keyed on preview, so decoding reruns only for a different file; a null file, or one
    // BitmapFactory cannot decode, falls back to the text label.
    val bitmap = remember(preview) { preview?.let { BitmapFactory.decodeFile(it.path) } }
    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), evidence.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        } else {
            // "foto.jpeg" shows "JPEG"; a name with no dot, such as "informe", shows "ARCHIVO".
            Text(evidence.filename.substringAfterLast('.', "archivo").uppercase(), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A photo in the bulk selection: its thumbnail, its position, and a box that selects it alone. */
@Composable
internal fun BulkEvidencePhotoCard(
    item: WorkshopEvidenceData,
    index: Int,
    total: Int,
    checked: Boolean,
    enabled: Boolean,
    thumbnail: File?,
    onToggle: () -> Unit,
) {
    Card(Modifier.clickable(enabled = enabled, onClick = onToggle)) {
        Column(Modifier.padding(6.dp)) {
            EvidenceThumbnail(item, thumbnail)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The new value is ignored and onToggle is called, so the caller owns the state;
                // enabled false blocks this box and the card click alike.
                Checkbox(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
                // index is zero-based: index 0 with total 5 reads "Foto 1 de 5".
                Text("Foto ${index + 1} de $total", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
