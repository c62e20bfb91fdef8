/*
 * Loads a workshop's client list from the server and runs named client actions against it,
 * publishing the data, a busy flag, error text and an invitation message through one StateFlow.
 * Both refresh and action send their requests through call, which does blocking HTTP on the IO
 * dispatcher with the stored session token and unwraps a success/data envelope. Calls made while
 * busy is set return without doing anything.
 */
package autos.docar.talleres.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.BuildConfig
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ClientBridgeModel(app: Application) : AndroidViewModel(app) {
  /**
   * Read once at construction; if it is null, every call fails with the re-login message.
   */
  private val sessionToken = SecureTokenStore(app).read()
  private val mutable = MutableStateFlow(ClientBridgeState())
  val state: StateFlow<ClientBridgeState> = mutable.asStateFlow()
  /**
   * No redirects, no idle pooled connections and no automatic retry on connection failure, so a
   * failed POST is never silently resent by the client.
   */
  private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).retryOnConnectionFailure(false).build()
  /**
   * Maps an action name to the pair of payload text and request id from its last unfinished
   * attempt.
   */
  private val pending = mutableMapOf<String, Pair<String, String>>()
  init { refresh() }

  /**
   * Sends a GET to the list path when action is null and a POST to the action path otherwise,
   * throws with the server's error message or a fallback text unless success is true, and returns
   * the data object.
   */
  private fun call(action: String? = null, body: JSONObject? = null): JSONObject {
    val token = sessionToken ?: error("Ingresa nuevamente al taller.")
    // Re-reads the store on each request, so a token that no longer matches the stored one stops
    // the request before it is sent.
    check(SecureTokenStore(getApplication()).read() == token) { "La cuenta cambió. Abre nuevamente Clientes Motora." }
    val path = if (action == null) "workshops/clients" else "workshops/clients/actions/$action"
    val request = Request.Builder().url(BuildConfig.API_BASE_URL + path).header("Authorization", "Bearer $token").header("Connection", "close")
    body?.let { request.post(it.toString().toRequestBody("text/plain; charset=utf-8".toMediaType())) }
    http.newCall(request.build()).execute().use { response ->
      val json = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
      if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
        error(json?.optJSONObject("error")?.optString("message") ?: "La integración con Motora Clientes todavía no está disponible en este servidor.")
      }
      // For example, {"success":true} with no data yields an empty JSONObject.
      return json.optJSONObject("data") ?: JSONObject()
    }
  }

  fun refresh() {
    if (mutable.value.busy) return
    viewModelScope.launch {
      mutable.value = mutable.value.copy(busy = true, error = null)
      try {
        val data = withContext(Dispatchers.IO) { call() }
        mutable.value = mutable.value.copy(data = data)
      } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        // IOException maps to a fixed retry hint; any other exception shows its own message, which
        // may be null.
        mutable.value = mutable.value.copy(error = if (exception is IOException) "No se pudo conectar con Motora. Actualiza antes de repetir la operación." else exception.message)
      } finally {
        mutable.value = mutable.value.copy(busy = false)
      }
    }
  }

  fun action(name: String, data: JSONObject, done: ((JSONObject) -> Unit)? = null) {
    if (mutable.value.busy) return
    viewModelScope.launch {
      mutable.value = mutable.value.copy(busy = true, error = null)
      try {
        val fingerprint = data.toString()
        // For example, a failed "invite" with the same payload reuses its stored id, while a
        // changed payload replaces the entry with a new id.
        val operation = pending[name]
        // A retry with the same payload keeps its request id so the server can deduplicate it
        val uuid = if (operation?.first == fingerprint) operation.second else UUID.randomUUID().toString().also { pending[name] = fingerprint to it }
        data.put("request_uuid", uuid)
        val result = withContext(Dispatchers.IO) { call(name, data) }
        // Cleared only after success, so a failed attempt keeps its id for the next retry.
        pending.remove(name)
        // Only "invite" builds a new invitation text; other actions keep the current one.
        mutable.value = mutable.value.copy(
          invitation = if (name == "invite") "Abre Motora Clientes con el correo ${result.bridgeText("email")}. En Perfil > Vincular servicio pega este código:\n\n${result.bridgeText("token")}\n\nServicio ${result.bridgeText("reference")}. La invitación vence en siete días." else mutable.value.invitation,
        )
        done?.invoke(result)
        // If this refresh fails, the action has still happened and its id is already cleared; its invitation is already shown.
        val refreshed = withContext(Dispatchers.IO) { call() }
        mutable.value = mutable.value.copy(data = refreshed)
      } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        mutable.value = mutable.value.copy(error = if (exception is IOException) "No se pudo conectar con Motora. Actualiza antes de repetir la operación." else exception.message)
      } finally {
        mutable.value = mutable.value.copy(busy = false)
      }
    }
  }

  /**
   * Lets the UI dismiss the invitation text.
   */
  fun clearInvitation() { mutable.value = mutable.value.copy(invitation = null) }
}
