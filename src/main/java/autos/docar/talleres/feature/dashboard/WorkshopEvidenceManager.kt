/*
 * Holds one evidence group's gallery items, editable unless readOnly is set.
 */
package autos.docar.talleres.feature.dashboard

data class WorkshopEvidenceManager(
    val groupUuid: String,
    val items: List<WorkshopZoneEvidenceGalleryItem>,
    val readOnly: Boolean = false,
)
