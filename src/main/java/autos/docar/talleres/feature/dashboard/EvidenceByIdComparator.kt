/*
 * Orders evidence items by ascending id, using compareValues so any null id sorts first.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

private class EvidenceByIdComparator : Comparator<WorkshopEvidenceData> {
    override fun compare(a: WorkshopEvidenceData, b: WorkshopEvidenceData): Int = compareValues(a.id, b.id)
}
