package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopReportDetail
import autos.docar.talleres.core.network.WorkshopReportPage
import autos.docar.talleres.core.network.WorkshopReportQuery
import autos.docar.talleres.core.network.WorkshopReportRow
import java.io.File

/**
 * Estado del catalogo de reportes remotos. Mantiene el filtro que se envio al backend junto
 * con su respuesta.
 */
data class WorkshopReportsState(
    val query: WorkshopReportQuery = WorkshopReportQuery(),
    val page: WorkshopReportPage? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val thumbnails: Map<String, File> = emptyMap(),
    val selected: WorkshopReportRow? = null,
    val detail: WorkshopReportDetail? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val evidenceThumbnails: Map<Long, File> = emptyMap(),
    val evidencePreviewsLoading: Boolean = false,
    val evidencePreviewFailures: Set<Long> = emptySet(),
    val dossierRow: WorkshopReportRow? = null,
    val dossierFile: File? = null,
    val dossierLoading: Boolean = false,
    val dossierError: String? = null,
    val archiveBusy: Boolean = false,
    val archiveError: String? = null,
    val archiveNotice: String? = null,
    val archiveSupported: Boolean = false,
)
