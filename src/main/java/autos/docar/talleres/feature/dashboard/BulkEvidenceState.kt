package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File

/** Estado de la carga por lotes de evidencia. */
data class BulkEvidenceState(
    val serviceId: Long,
    val photos: List<WorkshopEvidenceData>,
    val previews: Map<Long, File> = emptyMap(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val progress: Int = 0,
    val total: Int = 0,
    val cancelling: Boolean = false,
    val cancelled: Boolean = false,
    val message: String? = null,
    val scope: EvidenceServiceScope = EvidenceServiceScope(serviceId),
    val fromReport: Boolean = false
)
