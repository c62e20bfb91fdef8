/*
 * Links an evidence record to the local file holding its content.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File

data class EvidenceShareFile(val evidence: WorkshopEvidenceData, val file: File)
