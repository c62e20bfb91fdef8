/*
 * Wraps authenticated calls to the workshop vehicle and warranty API, turning each enveloped
 * response into its data or an IOException. Every call reads the stored token first, so a missing
 * session fails before any request is sent. The warranty settings, registration and resolution
 * writes also send a fresh random UUID string on each call.
 */
package autos.docar.talleres.feature.dashboard

import android.content.Context

import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.WarrantyRequest
import autos.docar.talleres.core.network.WarrantyResolutionRequest
import autos.docar.talleres.core.network.WarrantySettings
import autos.docar.talleres.core.security.SecureTokenStore

import com.google.gson.JsonObject

import java.io.IOException
import java.util.UUID

import retrofit2.Response

class VehicleHistoryRepository(context: Context) : VehicleHistoryGateway {
    private val store = SecureTokenStore(context.applicationContext)

    private fun auth(): String =
        store.read()?.let { "Bearer $it" } ?: throw IOException("La sesión terminó. Ingresa nuevamente.")

    /**
     * Accepts only a successful HTTP status with success true and non-null data. Otherwise it
     * tries to read error.message from the JSON error body, and any parse failure falls back to
     * the generic Spanish message.
     */
    private fun <T> value(response: Response<ApiEnvelope<T>>): T {
        val body = response.body()
        if (response.isSuccessful && body?.success == true && body.data != null) return body.data
        val message = runCatching {
            val raw = response.errorBody()?.string()
            ApiClient.gson.fromJson(raw, JsonObject::class.java)
                ?.getAsJsonObject("error")
                ?.get("message")
                ?.asString
        }.getOrNull()
        throw IOException(message ?: "No se pudo consultar o confirmar el cambio. Reintenta y revisa el historial.")
    }

    override suspend fun lookup(vin: String, plate: String) = value(
        ApiClient.service.vehicleLookup(auth(), vin, plate),
    )

    override suspend fun history(id: Long) = value(ApiClient.service.vehicleHistory(auth(), id))

    /**
     * Not an override of the gateway; returns only the seed field of the response data.
     */
    suspend fun prepare(id: Long, action: String) = value(
        ApiClient.service.historySeed(auth(), id, action),
    ).seed

    override suspend fun settings(settings: WarrantySettings) = value(
        ApiClient.service.warrantySettings(auth(), UUID.randomUUID().toString(), settings),
    ).settings

    override suspend fun register(id: Long, request: WarrantyRequest) = value(
        ApiClient.service.registerWarranty(auth(), UUID.randomUUID().toString(), id, request),
    ).service

    override suspend fun resolve(id: Long, request: WarrantyResolutionRequest) = value(
        ApiClient.service.resolveWarranty(auth(), UUID.randomUUID().toString(), id, request),
    ).service
}
