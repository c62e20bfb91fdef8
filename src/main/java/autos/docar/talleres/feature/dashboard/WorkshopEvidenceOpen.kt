/*
 * Pairs workshop evidence data with its local file and MIME type.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

import java.io.File

data class WorkshopEvidenceOpen(
    val evidence: WorkshopEvidenceData,
    val file: File,
    val mimeType: String,
)
