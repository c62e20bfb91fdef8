/*
 * Orders evidence records by id, largest first, by swapping the arguments passed to compareValues.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

private class EvidenceIdDescendingComparator<T> : Comparator<WorkshopEvidenceData> {
    override fun compare(a: WorkshopEvidenceData, b: WorkshopEvidenceData): Int = compareValues(b.id, a.id)
}
