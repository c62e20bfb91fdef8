package autos.docar.talleres.feature.dashboard

private suspend fun WorkshopPanelViewModel.clearBackgroundImageRequest(requestId: String) {
    // The "background-" prefix must match the key used by requestStoredBackgroundImage.
    photoStore.clearRequest("background-$requestId")
}
