/*
 * Shows the workshop's general evidence. It keeps only items tied to no service or customer
 * service, shows a heading, then either an empty-state message or the media in rows of three
 * followed by a list of other documents, with every item passed to onOpen when tapped.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File

@Composable
fun WorkshopGeneralEvidence(
    evidences: List<WorkshopEvidenceData>,
    previews: Map<Long, File>,
    onOpen: (WorkshopEvidenceData) -> Unit
) {
    // Both ids must be zero; an item with either id set is left out.
    val general = evidences.filter { it.serviceId == 0L && it.customerServiceId == 0L }

    Text("Evidencias generales del taller", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text("Documentos e imágenes del expediente que no pertenecen a un servicio.", modifier = Modifier.padding(top = 4.dp, bottom = 12.dp), style = MaterialTheme.typography.bodyMedium)
    if (general.isEmpty()) {
        Text("Sin evidencias generales", fontWeight = FontWeight.SemiBold)
        Text("Las evidencias de cada trabajo se consultan dentro del servicio que las originó.")
        // Stops here, so neither the gallery nor the document list is shown when nothing
        // qualifies.
        return
    }
    // Only image/ or video/ prefixes count as media; every other mime type, blank included, goes
    // to documents.
    val (media, documents) = general.partition { it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/") }
    // Seven media items give rows of 3, 3 and 1, and each row's test tag uses its first item's id.
    media.chunked(3).forEach { row ->
        EvidenceGalleryRow(row.map { listOf(it) }, previews, onOpen, null, true, Modifier.testTag("workshop_evidence_row_${row.first().id}"), true)
        Spacer(Modifier.height(10.dp))
    }
    // The documents heading appears only when at least one non-media item exists.
    if (documents.isNotEmpty()) {
        Text("Documentos adjuntos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        documents.forEach { EvidenceItem(it, onOpen) }
    }
}
