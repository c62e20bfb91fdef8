/*
 * Keeps delivered services out of the working list: it filters them out, clears a selection that
 * points at one, and swaps in a confirmed update by id.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopCustomerServiceData

internal fun operationalCustomerServices(services: List<WorkshopCustomerServiceData>) =
    services.filter { it.state != "delivered" }

/**
 * Example: id 7 with service 7 delivered gives null, while an id that matches no service is kept.
 */
internal fun operationalCustomerServiceSelection(id: Long?, services: List<WorkshopCustomerServiceData>): Long? =
    id?.takeUnless { selected ->
        services.any { it.id == selected && it.state == "delivered" }
    }

/**
 * Order and size stay the same, and if no id matches, the list is unchanged.
 */
internal fun confirmedCustomerServiceUpdate(
    services: List<WorkshopCustomerServiceData>,
    updated: WorkshopCustomerServiceData
): List<WorkshopCustomerServiceData> =
    services.map { service -> if (service.id == updated.id) updated else service }
