package autos.docar.talleres.feature.dashboard

import java.util.UUID

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Fetches one evidence item's content with a bearer token, sending a fresh random UUID string on
 * each call.
 */
private suspend fun prepareEvidenceContent(model: WorkshopPanelViewModel, token: String, id: Long): Response<ResponseBody> =
    model.api.workshopEvidenceContent("Bearer $token", UUID.randomUUID().toString(), id)
