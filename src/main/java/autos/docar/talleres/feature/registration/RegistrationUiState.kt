/*
 * Immutable snapshot that RegistrationViewModel emits: busy flags, the editable draft, server
 * catalogs, the submission result and the current error.
 */
package autos.docar.talleres.feature.registration

import autos.docar.talleres.core.network.CatalogItem
import autos.docar.talleres.core.network.WorkshopApplicationData

/**
 * loadingCatalogs starts true because catalogs load as soon as the ViewModel is created.
 */
data class RegistrationUiState(
    val loading: Boolean = false,
    val loadingCatalogs: Boolean = true,
    val locating: Boolean = false,
    val processingPhotos: Boolean = false,
    val draft: WorkshopDraft = WorkshopDraft(),
    val states: List<CatalogItem> = emptyList(),
    val specialties: List<CatalogItem> = emptyList(),
    val fiscalRegimes: List<CatalogItem> = emptyList(),
    val cfdiUses: List<CatalogItem> = emptyList(),
    val fiscalResidences: List<CatalogItem> = emptyList(),
    val result: WorkshopApplicationData? = null,
    val errorMessage: String? = null,
    val errorRequestId: String? = null
)
