/*
 * Downloads a tax document for preview, raising busy during the download and turning any failure
 * other than cancellation into an error message instead of an exception.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.FiscalProfile
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun loadTaxPreview(
    download: suspend () -> File,
    profile: FiscalProfile,
    busy: MutableState<Boolean>,
    busyCurrent: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    preview: MutableState<Pair<File, String>?>,
) {
    busy.setProcessing(busyCurrent, true)
    error.value = null
    try {
        val file = download()
        preview.value = file to profile.taxDocument?.filename.orEmpty()
    } catch (expected: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being shown as an error.
        throw expected
    } catch (expected: Exception) {
        error.value = expected.message ?: "No se pudo descargar tu constancia."
    } finally {
        // Runs on success, failure and cancellation, so busy is lowered in every case.
        busy.setProcessing(busyCurrent, false)
    }
}
