package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

fun workshopEvidenceGroupKey(evidence: WorkshopEvidenceData): String {
    // With a blank groupUuid, each evidence forms its own group keyed by its id.
    return evidence.groupUuid.ifBlank { "legacy-${evidence.id}" }
}

/**
 * Prefers the lowest-id image, then the lowest-id video, then the lowest id. Returns null only for
 * an empty group.
 */
fun workshopEvidenceGroupCover(group: List<WorkshopEvidenceData>): WorkshopEvidenceData? {
    val ordered = group.sortedBy { it.id }
    return ordered.firstOrNull { it.mimeType.startsWith("image/") }
        ?: ordered.firstOrNull { it.mimeType.startsWith("video/") }
        ?: ordered.firstOrNull()
}

fun workshopEvidenceThumbnailTargets(evidences: List<WorkshopEvidenceData>): List<WorkshopEvidenceData> {
    // Evidence with both ids zero is kept individually. Service evidence gives one cover per
    // group.
    val general = evidences.filter { it.customerServiceId == 0L && it.serviceId == 0L }
    val serviceGroups = evidences
        .filter { it.customerServiceId != 0L || it.serviceId != 0L }
        .groupBy { workshopEvidenceGroupKey(it) }
    val serviceCovers = serviceGroups.values.mapNotNull { workshopEvidenceGroupCover(it) }
    return (general + serviceCovers)
        .filter { it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/") }
        .distinctBy { it.id }
}
