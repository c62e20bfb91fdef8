/*
 * One queued evidence item as SecureEvidenceQueueStore records it in its encrypted index. The
 * paths point at encrypted files inside the queue's folder; Gson serializes the fields by name.
 */
package autos.docar.talleres.core.security

data class PendingWorkshopEvidence(
    val requestId: String,
    val groupUuid: String,
    val encryptedPath: String,
    /**
     * Null for PDFs and Word files, which get no preview.
     */
    val encryptedPreviewPath: String?,
    val serviceId: Long,
    val customerServiceId: Long,
    val title: String,
    val description: String,
    val filename: String,
    val mimeType: String,
    val evidenceType: String,
    val vehicleZone: String?,
    /**
     * Local time as "yyyy-MM-dd HH:mm:ss".
     */
    val capturedAt: String,
    /**
     * Epoch milliseconds; list orders the queue by it.
     */
    val createdAt: Long,
)
