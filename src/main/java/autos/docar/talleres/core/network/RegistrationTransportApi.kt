/*
 * Maps the registration status lookup and the customer-service creation call onto
 * RegistrationReply values. Both send the token as a Bearer header; lookup sends a fresh random
 * UUID each call, while submit reuses the attempt's own request id.
 */
package autos.docar.talleres.core.network

import autos.docar.talleres.feature.dashboard.RegistrationAttempt
import autos.docar.talleres.feature.dashboard.RegistrationConfirmation
import autos.docar.talleres.feature.dashboard.RegistrationReply
import autos.docar.talleres.feature.dashboard.RegistrationTransport

import java.util.UUID

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Docar implementation of [RegistrationTransport] over Retrofit.
 *
 * It hides raw HTTP code, message, and body so the workflow sees a four-state reply.
 */
internal class RegistrationTransportApi(
    private val api: DocarApiService,
    private val token: String
) : RegistrationTransport {

    override suspend fun lookup(id: String): RegistrationReply {
        val response = api.workshopRegistrationStatus("Bearer $token", UUID.randomUUID().toString(), id)
        val body = response.body()
        // A failed status, missing body, success=false or absent data all yield Unavailable, never
        // Missing.
        if (!response.isSuccessful || body == null || !body.success || body.data == null) return RegistrationReply.Unavailable
        val result = body.data
        return when {
            // Only found=false means Missing; found=true without service data falls through to
            // Unavailable.
            !result.found -> RegistrationReply.Missing
            result.service != null -> RegistrationReply.Saved(RegistrationConfirmation(result.service.id, result.service.reference))
            else -> RegistrationReply.Unavailable
        }
    }

    override suspend fun submit(attempt: RegistrationAttempt): RegistrationReply {
        // The prebuilt JSON string is sent as is, in a text/plain body.
        val body = attempt.json.toRequestBody("text/plain; charset=utf-8".toMediaType())
        val response = api.createWorkshopCustomerServiceExact("Bearer $token", attempt.requestId, body)
        val parsed = response.body()
        // A successful reply lacking data.service still counts as Unavailable.
        if (response.isSuccessful && parsed?.success == true) return parsed.data?.service?.let { RegistrationReply.Saved(RegistrationConfirmation(it.id, it.reference)) } ?: RegistrationReply.Unavailable
        if (response.code() == 400) {
            // An unparseable error body gives null here instead of throwing.
            val error = runCatching { ApiClient.gson.fromJson(response.errorBody()?.string(), ApiEnvelope::class.java).error }.getOrNull()
            // Only this error code becomes Rejected, carrying the server's message; any other 400
            // is Unavailable.
            if (error?.code == "INVALID_CUSTOMER_SERVICE") return RegistrationReply.Rejected(error.message)
        }
        return RegistrationReply.Unavailable
    }
}
