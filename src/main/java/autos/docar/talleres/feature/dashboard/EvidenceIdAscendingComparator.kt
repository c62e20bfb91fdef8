/*
 * Orders evidence records by id, smallest first, through compareValues.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

private class EvidenceIdAscendingComparator<T> : Comparator<WorkshopEvidenceData> {
    override fun compare(a: WorkshopEvidenceData, b: WorkshopEvidenceData): Int = compareValues(a.id, b.id)
}
