/*
 * Scrolls a list back to its top, then shows a message that the filters were reset.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState

suspend fun resetFilters(listState: LazyListState, snackbar: SnackbarHostState) {
    listState.scrollToItem(0)
    // Dismissing any visible snackbar first keeps the new message from waiting behind it.
    snackbar.currentSnackbarData?.dismiss()
    // Suspends until this snackbar times out or is dismissed.
    snackbar.showSnackbar(message = "Filtros restablecidos")
}
