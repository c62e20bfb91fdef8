/*
 * Sends one warranty decision for the selected visit through the gateway. On success it clears the
 * resolution flag and bumps the refresh counter. Any other failure goes to setError, and
 * setBusy(false) runs on every path.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.VehicleVisit
import autos.docar.talleres.core.network.WarrantyResolutionRequest
import autos.docar.talleres.feature.dashboard.VehicleHistoryGateway
import java.util.concurrent.CancellationException

internal suspend fun resolveWarranty(
    gateway: VehicleHistoryGateway,
    selected: VehicleVisit,
    decision: String,
    note: String,
    refresh: () -> Int,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setResolution: (Boolean) -> Unit,
    setRefresh: (Int) -> Unit,
) {
    try {
        // The visit's current claimDecision and claimResolution are sent as the previous values
        // alongside the new decision, and the note is trimmed.
        gateway.resolve(
            selected.id,
            WarrantyResolutionRequest(
                decision = decision,
                note = note.trim(),
                previousDecision = selected.claimDecision,
                previousResolution = selected.claimResolution,
            ),
        )
        setResolution(false)
        // This is only reached if resolve returns without throwing. A counter at 3 becomes 4 on
        // success, while a failed call leaves it at 3.
        setRefresh(refresh() + 1)
    } catch (e: Exception) {
        // Cancellation must propagate to the caller.
        if (e is CancellationException) throw e
        setError(e.message)
    } finally {
        setBusy(false)
    }
}
