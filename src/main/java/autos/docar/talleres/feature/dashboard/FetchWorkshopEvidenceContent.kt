package autos.docar.talleres.feature.dashboard

import java.util.UUID

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Descarga el contenido de una evidencia del taller con el bearer token y un
 * identificador de petición nuevo.
 */
suspend fun WorkshopPanelViewModel.fetchWorkshopEvidenceContent(
    authToken: String,
    photoId: Long
): Response<ResponseBody> {
    // The "Bearer " prefix is added here, so callers must pass the bare token, not a full header
    // value.
    return api.workshopEvidenceContent(
        "Bearer $authToken",
        UUID.randomUUID().toString(),
        photoId
    )
}
