/*
 * Builds warranty settings from form values, plus a per-service warranty request in serviceMode,
 * and passes both to onSaveWarranty. It closes the form only after a successful save. A null
 * months, km or targetKm makes the !! operators throw inside the try, so the error reaches
 * setError. When the exception has a null message, a prompt asking for those values is shown
 * instead. setBusy(false) runs on every path.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.ServiceWarranty
import autos.docar.talleres.core.network.WarrantyRequest
import autos.docar.talleres.core.network.WarrantySettings
import java.util.concurrent.CancellationException

internal suspend fun saveWarranty(
    months: Int?,
    km: Int?,
    serviceMode: Boolean,
    targetService: ServiceWarranty?,
    targetKm: Int?,
    onSaveWarranty: suspend (WarrantySettings, WarrantyRequest?) -> Unit,
    onClose: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    warrantyUnit: String,
    warrantyCoverage: String,
    warrantyConditions: String,
    serviceManual: Boolean,
    serviceDate: String,
    serviceReason: String,
) {
    try {
        // months and km are required here even when serviceMode is false and no service request is
        // built.
        val settings = WarrantySettings(
            duration = months!!,
            unit = warrantyUnit,
            km = km!!,
            coverage = warrantyCoverage.trim(),
            conditions = warrantyConditions.trim(),
        )
        // A service request is only built in serviceMode, where targetKm must be non-null; the
        // revision (the id of the warranty it replaces) falls back to 0 without a targetService.
        val warranty = if (serviceMode) WarrantyRequest(
            revision = targetService?.id ?: 0L,
            duration = months!!,
            unit = warrantyUnit,
            km = km!!,
            coverage = warrantyCoverage.trim(),
            conditions = warrantyConditions.trim(),
            startMode = if (serviceManual) "manual" else "delivery",
            startDate = if (serviceManual) serviceDate else "",
            startOdometer = targetKm!!,
            reason = serviceReason.trim(),
        ) else null
        onSaveWarranty(settings, warranty)
        // Runs only after onSaveWarranty returns without throwing, so a failed save leaves the
        // form open with its error.
        onClose()
    } catch (e: Exception) {
        // Cancellation must propagate to the caller.
        if (e is CancellationException) throw e
        setError(e.message ?: "Captura la duración, los kilómetros y el kilometraje de la garantía.")
    } finally {
        setBusy(false)
    }
}
