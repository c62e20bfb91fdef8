/*
 * Holds a zone label together with its list of gallery items.
 */
package autos.docar.talleres.feature.dashboard

data class WorkshopZoneEvidenceGallery(
    val zoneLabel: String,
    val items: List<WorkshopZoneEvidenceGalleryItem>
)
