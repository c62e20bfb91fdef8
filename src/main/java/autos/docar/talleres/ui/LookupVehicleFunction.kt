/*
 * Binds a VehicleHistoryRepository into a suspending function value. Its invoke passes vin and
 * plate to lookup and returns the resulting VehicleLookup.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.VehicleLookup
import autos.docar.talleres.feature.dashboard.VehicleHistoryRepository
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 counts the Continuation that a suspend method receives on the JVM, besides vin and
 * plate.
 */
private class LookupVehicleFunction(
    vehicleHistoryRepository: VehicleHistoryRepository,
) : FunctionReferenceImpl(
    3,
    vehicleHistoryRepository,
    VehicleHistoryRepository::class.java,
    "lookup",
    "lookup(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Any? {
    override suspend fun invoke(vin: String, plate: String): VehicleLookup =
        (receiver as VehicleHistoryRepository).lookup(vin, plate)
}
