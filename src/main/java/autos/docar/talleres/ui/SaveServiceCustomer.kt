/*
 * Parses a customer update payload from JSON and saves it for a service through the gateway,
 * tracking busy and error state in Compose MutableState. On success the pending JSON is cleared
 * and onClose runs. The request id stays the same across ordinary failures, so a retry sends the
 * same id. Only a CustomerRejected failure clears the pending JSON and stores a fresh random UUID.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerUpdate
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.feature.dashboard.CustomerRejected
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun saveServiceCustomer(
    gateway: CustomerGateway,
    serviceId: Long,
    payload: String,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    requestId: MutableState<String>,
    pendingJson: MutableState<String?>,
) {
    setBusy(busy, true)
    setServiceError(error, null)
    try {
        // A malformed payload throws from Gson and is reported through the error state, and the
        // pending JSON is kept.
        val update = ApiClient.gson.fromJson(payload, CustomerUpdate::class.java)
        gateway.saveService(serviceId, serviceRequestId(requestId), update)
        setPendingJson(pendingJson, null)
        onClose()
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine stops without recording an error.
        if (exception is CancellationException) throw exception
        if (exception is CustomerRejected) {
            setPendingJson(pendingJson, null)
            setServiceRequestId(requestId, UUID.randomUUID().toString())
        }
        setServiceError(error, exception.message)
    } finally {
        setBusy(busy, false)
    }
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setServiceError(error: MutableState<String?>, message: String?) { error.value = message }
private fun serviceRequestId(requestId: MutableState<String>): String = requestId.value
private fun setServiceRequestId(requestId: MutableState<String>, value: String) { requestId.value = value }
private fun setPendingJson(pendingJson: MutableState<String?>, json: String?) { pendingJson.value = json }
