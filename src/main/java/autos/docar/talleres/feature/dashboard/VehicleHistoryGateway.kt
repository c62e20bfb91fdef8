/*
 * Declares suspend operations for vehicle data: finding a vehicle by VIN and plate, reading
 * history by numeric id, and registering or resolving a warranty request for an id. The settings
 * call takes WarrantySettings and returns WarrantySettings.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.VehicleHistory
import autos.docar.talleres.core.network.VehicleLookup
import autos.docar.talleres.core.network.WarrantyRequest
import autos.docar.talleres.core.network.WarrantyResolutionRequest
import autos.docar.talleres.core.network.WarrantySettings
import autos.docar.talleres.core.network.WorkshopCustomerServiceData

interface VehicleHistoryGateway {
    suspend fun lookup(vin: String, plate: String): VehicleLookup
    suspend fun history(id: Long): VehicleHistory
    suspend fun register(id: Long, request: WarrantyRequest): WorkshopCustomerServiceData
    suspend fun resolve(
        id: Long,
        request: WarrantyResolutionRequest,
    ): WorkshopCustomerServiceData
    suspend fun settings(settings: WarrantySettings): WarrantySettings
}
