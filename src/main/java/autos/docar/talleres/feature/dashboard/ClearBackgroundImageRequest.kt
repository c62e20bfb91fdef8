/*
 * Passes the request id to photoStore.clearRequest, prefixed with "background-".
 */
package autos.docar.talleres.feature.dashboard

internal suspend fun WorkshopPanelViewModel.clearBackgroundImageRequest(requestId: String) {
    photoStore.clearRequest("background-$requestId")
}
