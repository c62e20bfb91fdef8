/*
 * Downloads a contact's tax document through the gateway and publishes the file with its filename
 * in preview state, raising a busy flag around the call and reporting any failure as a fixed error
 * message.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.CustomerTaxDocument
import autos.docar.talleres.feature.dashboard.CustomerGateway
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun previewCustomerTaxDocument(
    gateway: CustomerGateway,
    contactId: Long,
    current: CustomerTaxDocument,
    busy: MutableState<Boolean>,
    currentBusyChange: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    preview: MutableState<Pair<File, String>?>
) {
    busy.setProcessing(currentBusyChange, true)
    error.value = null
    try {
        val file = gateway.downloadTaxDocument(contactId, current)
        preview.value = file to current.filename
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a failed
        // open.
        throw cancelled
    } catch (err: Exception) {
        error.value = "No se pudo abrir la cédula. Vuelve a intentar."
    } finally {
        busy.setProcessing(currentBusyChange, false)
    }
}
