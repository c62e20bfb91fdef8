package autos.docar.talleres.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Resets busy through the latest callback if composition ends mid-operation.
 */
internal class WorkshopTaxBusyDisposable(
    private val busyCurrent: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the busy flag when the effect leaves composition.
        busyCurrent.value(false)
    }
}
