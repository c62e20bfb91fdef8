/*
 * Orders evidence items by descending id by swapping the arguments, so ids 3 and 7 put 7 first.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

private class EvidenceByIdDescendingComparator : Comparator<WorkshopEvidenceData> {
    override fun compare(a: WorkshopEvidenceData, b: WorkshopEvidenceData): Int = compareValues(b.id, a.id)
}
