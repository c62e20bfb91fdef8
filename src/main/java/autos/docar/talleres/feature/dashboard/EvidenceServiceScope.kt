/*
 * Matches evidence to a service. A non-positive id or an unknown origin matches nothing, and each
 * origin compares a different service field.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

data class EvidenceServiceScope(val id: Long, val origin: String = "workshop") {
    fun contains(evidence: WorkshopEvidenceData) = when {
        id <= 0L -> false
        origin == "workshop" -> evidence.customerServiceId == id
        origin == "docar_customer" -> evidence.serviceId == id
        else -> false
    }
}
