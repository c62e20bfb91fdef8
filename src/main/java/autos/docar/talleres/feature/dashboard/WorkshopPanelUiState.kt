/*
 * Holds, in one immutable value, everything the workshop dashboard screen shows or waits on: the
 * loaded dashboard data, vehicle catalog lists, pending evidence, cached thumbnail files, error
 * and confirmation text, and a flag for each in-flight action. Because it is a Kotlin data class,
 * it gets copy and value equality for free.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.CatalogItem
import autos.docar.talleres.core.network.VehicleModelCatalogItem
import autos.docar.talleres.core.network.VehicleYearCatalogItem
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.core.network.WorkshopDashboardData
import autos.docar.talleres.core.security.PendingWorkshopEvidence
import java.io.File

/**
 * The defaults describe a first load: loading is true, every other flag is false, and lists and
 * maps are empty. Each nullable Long id holds one service or evidence item being acted on, so each
 * field can mark at most one at a time, with null meaning none. Both quotation revision counters
 * start at zero. The two thumbnail maps key local files by Long id.
 */
internal data class WorkshopPanelUiState(
    val loading: Boolean = true,
    val sendingMessage: Boolean = false,
    val requestingMobileUnlink: Boolean = false,
    val cancellingMobileUnlink: Boolean = false,
    val updatingBackground: Boolean = false,
    val updatingQuotationLogo: Boolean = false,
    val updatingQuotationConditions: Boolean = false,
    val updatingVat: Boolean = false,
    val actingServiceId: Long? = null,
    val creatingCustomerService: Boolean = false,
    val pendingRegistration: RegistrationAttempt? = null,
    val registrationDraft: WorkshopCustomerServiceRequest? = null,
    val registrationStorageError: String? = null,
    val actingCustomerServiceId: Long? = null,
    val quotationServiceId: Long? = null,
    val quotationPreviewRevision: Int = 0,
    val quotationSavedRevision: Int = 0,
    val quotationShare: WorkshopQuotationShare? = null,
    val openingEvidenceId: Long? = null,
    val evidenceOpen: WorkshopEvidenceOpen? = null,
    val preparingEvidenceShare: Boolean = false,
    val evidenceShare: EvidenceShare? = null,
    val bulkEvidence: BulkEvidenceState? = null,
    val evidenceManagerLoading: Boolean = false,
    val evidenceManager: WorkshopEvidenceManager? = null,
    val managingEvidence: Boolean = false,
    val zoneGalleryLoading: Boolean = false,
    val zoneGallery: WorkshopZoneEvidenceGallery? = null,
    val uploadingEvidence: Boolean = false,
    val pendingEvidence: List<PendingWorkshopEvidence> = emptyList(),
    val data: WorkshopDashboardData? = null,
    val errorMessage: String? = null,
    val requestId: String? = null,
    val confirmationMessage: String? = null,
    val vehicleBrands: List<CatalogItem> = emptyList(),
    val vehicleModels: List<VehicleModelCatalogItem> = emptyList(),
    val vehicleYears: List<VehicleYearCatalogItem> = emptyList(),
    val customerServiceThumbnailFiles: Map<Long, File> = emptyMap(),
    val evidenceGroupThumbnailFiles: Map<Long, File> = emptyMap(),
)
