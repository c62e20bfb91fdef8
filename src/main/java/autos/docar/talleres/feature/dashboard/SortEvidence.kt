/*
 * Returns a new list of evidence sorted by ascending id, and equal ids keep their input order.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

internal fun List<WorkshopEvidenceData>.sortEvidence(): List<WorkshopEvidenceData> =
    sortedBy { it.id }
