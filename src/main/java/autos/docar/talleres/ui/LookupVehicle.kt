/*
 * Runs one vehicle lookup through onLookup and reports the outcome through the setter callbacks,
 * ending with setBusy(false) on every path.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.VehicleLookup
import java.util.concurrent.CancellationException

internal suspend fun lookupVehicle(
    onLookup: suspend (String, String) -> VehicleLookup,
    plates: Boolean,
    input: String,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setResult: (VehicleLookup?) -> Unit,
) {
    try {
        // When plates is true the input goes in the second argument, otherwise in the first; the
        // other argument gets an empty string.
        setResult(onLookup(if (plates) "" else input, if (plates) input else ""))
    } catch (e: Exception) {
        // Cancellation must propagate to the caller.
        if (e is CancellationException) throw e
        setError(e.message)
    } finally {
        setBusy(false)
    }
}
