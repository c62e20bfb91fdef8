/*
 * Pairs one evidence record with a local preview file, which may be null.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File

data class WorkshopZoneEvidenceGalleryItem(
    val evidence: WorkshopEvidenceData,
    val previewFile: File?
)
