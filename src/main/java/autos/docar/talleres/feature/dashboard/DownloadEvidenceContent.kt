/*
 * Fetches one evidence's content with the bearer token and a new random request id on each call.
 */
package autos.docar.talleres.feature.dashboard

import java.util.UUID

import okhttp3.ResponseBody

import retrofit2.Response

internal suspend fun WorkshopPanelViewModel.downloadEvidenceContent(
    token: String,
    id: Long
): Response<ResponseBody> =
    api.workshopEvidenceContent("Bearer $token", UUID.randomUUID().toString(), id)
