/*
 * Lays out up to three evidence groups in one full-width row, each drawn by EvidenceGroupItem with
 * the preview of its cover, and pads empty slots so all items share equal width.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.workshopEvidenceGroupCover
import java.io.File

/** Fila de hasta 3 galerías; los huecos que sobran se rellenan con espacios del mismo ancho. */
@Composable
fun EvidenceGalleryRow(
    groups: List<List<WorkshopEvidenceData>>,
    previews: Map<Long, File>,
    onOpen: (WorkshopEvidenceData) -> Unit,
    onShare: ((WorkshopEvidenceData) -> Unit)?,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
    showCover: Boolean = false,
) {
    // More than three groups throws IllegalArgumentException; an empty list gives three blank
    // slots.
    require(groups.size <= 3)
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        groups.forEach { group ->
            val cover = workshopEvidenceGroupCover(group)
            // A null cover, or a cover id absent from previews, passes a null preview.
            EvidenceGroupItem(
                group = group,
                preview = cover?.let { previews[it.id] },
                onOpen = onOpen,
                onShare = onShare,
                readOnly = readOnly,
                modifier = Modifier.weight(1f),
                showCover = showCover,
            )
        }
        // With two groups one weighted Spacer is added, so each item keeps a third of the width
        // instead of half.
        repeat(3 - groups.size) { Spacer(Modifier.weight(1f)) }
    }
}
