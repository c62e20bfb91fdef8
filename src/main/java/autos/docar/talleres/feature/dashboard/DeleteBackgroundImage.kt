/*
 * Passes the given path unchanged to photoStore.delete, with no checks of its own.
 */
package autos.docar.talleres.feature.dashboard

internal suspend fun WorkshopPanelViewModel.deleteBackgroundImage(path: String) {
    photoStore.delete(path)
}
