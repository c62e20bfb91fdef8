/*
 * Lists billing invoices for an optional service, downloads invoice PDFs into the cache directory,
 * and runs billing actions so that a request cut off midway can be resumed rather than issued
 * again. All UI data lives in one MutableStateFlow of BillingUiState. load, retry and pdf share
 * its busy flag and the single job reference, so only one of them runs at a time. An action goes
 * through act, which persists a BillingAttempt and then calls retry; retry sends whatever attempt
 * is stored and clears it on success or on a JSON 400/403/409 rejection.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.security.SecureBillingAttemptStore
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class BillingViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(app)
    private val store = SecureBillingAttemptStore(app)
    private val mutable = MutableStateFlow(BillingUiState())
    val state: StateFlow<BillingUiState> = mutable.asStateFlow()
    /**
     * Set only by open and added to every list query as service_id; when it is null the source
     * lookup is skipped.
     */
    private var serviceId: Long? = null
    /**
     * Holds the most recent coroutine started by load, retry or pdf; only open cancels it.
     */
    private var job: Job? = null

    /**
     * Every request calls this, so a missing token becomes an exception that the surrounding catch
     * turns into the error message.
     */
    private fun token() = tokenStore.read() ?: throw IllegalStateException("Ingresa nuevamente para consultar la facturación.")

    private fun session(): String {
        // Hex SHA-256 of the bearer token (32 bytes, 64 characters), used to tie a stored attempt
        // to the login that created it.
        val digest = MessageDigest.getInstance("SHA-256").digest(token().toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses the body on 2xx, otherwise tries to parse the error body as an envelope. It throws the
     * envelope's message, or a generic one, unless the call succeeded and success is true. Data is
     * read only from body(), so an envelope parsed from the error body never yields data.
     */
    private fun <T> result(response: Response<ApiEnvelope<T>>): T {
        val envelope = response.body() ?: response.errorBody()?.use {
            runCatching { ApiClient.gson.fromJson(it.string(), ApiEnvelope::class.java) }.getOrNull()
        }
        if (!response.isSuccessful || envelope == null || !envelope.success) {
            throw IllegalStateException(envelope?.error?.message ?: "No se pudo completar la operación. Actualiza antes de reintentar.")
        }
        return response.body()?.data ?: throw IllegalStateException("Respuesta incompleta del servidor.")
    }

    /**
     * Resets the whole state, busy included, so the following load is not skipped even if the
     * cancelled job had left busy set.
     */
    fun open(id: Long?) {
        job?.cancel()
        serviceId = id
        mutable.value = BillingUiState()
        load()
    }

    /**
     * Calls made while busy are dropped, not queued. With more = true the next page is appended;
     * otherwise the list is replaced from offset 0.
     */
    fun load(query: Map<String, String> = mutable.value.query, more: Boolean = false) {
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null, query = query) }
        job = viewModelScope.launch {
            try {
                val pending = store.hasPending()
                mutable.update { it.copy(pending = pending) }
                // service_id goes into a copy, so the query kept in state holds only the caller's
                // filters.
                val params = query.toMutableMap().apply { serviceId?.let { put("service_id", it.toString()) } }
                val old = if (more) mutable.value.page else null
                // For example, a previous page with nextOffset 20 requests offset 20; a first load
                // or a missing nextOffset sends 0.
                params["offset"] = (old?.nextOffset ?: 0).toString()
                val page = result(api.billingList("Bearer ${token()}", params))
                val source = serviceId?.let { result(api.billingSource("Bearer ${token()}", it)) }
                // Re-fetches the selected invoice by id so its details stay current with the list.
                val refreshed = mutable.value.invoice?.let { result(api.billingGet("Bearer ${token()}", it.id)) }
                val combined = if (old == null) page else {
                    val seen = HashSet<Long>()
                    // seen.add is false for repeated ids, so the first occurrence wins: old
                    // [1,2,3] plus new [3,4] gives [1,2,3,4]; other page fields come from the new
                    // page.
                    val rows = (old.items + page.items).filter { seen.add(it.id) }
                    page.copy(items = rows)
                }
                mutable.update { it.copy(page = combined, source = source, invoice = refreshed, busy = false) }
            } catch (error: Exception) {
                // Rethrown so that a cancellation from open is not shown as an error.
                if (error is CancellationException) throw error
                mutable.update { it.copy(busy = false, error = error.message) }
            }
        }
    }

    /**
     * Clears any shown PDF. If a load is already running, the refresh is skipped because load
     * returns while busy.
     */
    fun select(invoice: BillingInvoice?) {
        mutable.update { it.copy(invoice = invoice, error = null, pdf = null) }
        if (invoice != null) load(mutable.value.query, false)
    }

    fun act(action: String, values: Map<String, Any?> = emptyMap()) {
        // Nothing starts while an earlier attempt is unresolved; the user must go through retry
        // first.
        if (mutable.value.busy || mutable.value.pending) return
        val invoice = mutable.value.invoice
        val source = mutable.value.source
        val payload = values.toMutableMap()
        // Create and demo_authorize work from the source quote and need no selected invoice; every
        // other action needs the selected invoice and its revision. If either is missing, act
        // returns silently. Fixed keys overwrite same-named caller values.
        if (action == "create" || action == "demo_authorize") {
            if (source == null) return
            payload["quote_id"] = source.quoteId
            payload[if (action == "create") "confirm_budget" else "consent"] = true
        } else {
            if (invoice == null) return
            payload["revision"] = invoice.revision ?: return
        }
        try {
            // Checks the store itself rather than only the cached pending flag, and syncs the flag
            // if an attempt is found.
            if (store.hasPending()) {
                mutable.update { it.copy(pending = true) }
                throw IllegalStateException("Consulta la operación pendiente antes de iniciar otra.")
            }
            // The attempt is stored before sending so it can be resumed instead of issued again.
            store.save(ApiClient.gson.toJson(
                BillingAttempt(
                    id = UUID.randomUUID().toString(),
                    action = action,
                    recordId = invoice?.id ?: 0,
                    serviceId = source?.serviceId ?: 0,
                    body = ApiClient.gson.toJson(payload),
                    session = session()
                )
            ))
            // pending is set before retry so the action buttons stay blocked while the attempt is
            // in flight.
            mutable.update { it.copy(pending = true) }
            retry()
        } catch (error: Exception) {
            // Failures here (an existing attempt, save errors, no token) leave busy untouched
            // because retry was never reached.
            mutable.update { it.copy(error = error.message) }
        }
    }

    /**
     * Also callable directly to resume a stored attempt. The attempt's own id is sent with every
     * call, so a resend carries the same id as the first request.
     */
    fun retry() {
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        job = viewModelScope.launch {
            try {
                val saved = store.read() ?: throw IllegalStateException("No hay una operación pendiente.")
                val pending = ApiClient.gson.fromJson(saved, BillingAttempt::class.java)
                // An attempt saved under another token is not sent and stays stored.
                if (pending.session != session()) {
                    throw IllegalStateException("Hay una operación pendiente de otra sesión. Docar debe revisar su resultado antes de permitir otro pago.")
                }
                val body = pending.body.toRequestBody("text/plain; charset=utf-8".toMediaType())
                if (pending.action == "demo_authorize") {
                    val response = api.billingDemoAuthorize(
                        "Bearer ${token()}",
                        pending.id,
                        pending.serviceId,
                        body
                    )
                    // A JSON 400, 403 or 409 is treated as a final rejection: the attempt is
                    // cleared so a new one can start. Any other failure falls through to result
                    // and leaves the attempt stored for another retry.
                    if (response.code() in listOf(400, 403, 409) &&
                        response.errorBody()?.contentType()?.subtype?.contains("json") == true
                    ) {
                        val message = runCatching {
                            ApiClient.gson.fromJson(response.errorBody()?.string(), ApiEnvelope::class.java).error?.message
                        }.getOrNull()
                        store.clear()
                        mutable.update { it.copy(pending = false) }
                        throw IllegalStateException(message ?: "Revisa el presupuesto antes de autorizar el pedido.")
                    }
                    // busy is set to false before load, otherwise load would return at once.
                    val source = result(response)
                    store.clear()
                    mutable.update { it.copy(source = source, busy = false, pending = false) }
                    load(mutable.value.query, false)
                    return@launch
                }
                val response = if (pending.action == "create") {
                    api.billingCreate("Bearer ${token()}", pending.id, pending.serviceId, body)
                } else {
                    // Actions prefixed demo_, except demo_authorize handled above, are sent
                    // through fiscalProviderService instead of the main API.
                    val service = if (pending.action.startsWith("demo_")) {
                        ApiClient.fiscalProviderService
                    } else {
                        api
                    }
                    service.billingAction(
                        "Bearer ${token()}",
                        pending.id,
                        pending.recordId,
                        pending.action,
                        body
                    )
                }
                if (response.code() in listOf(400, 403, 409) &&
                    response.errorBody()?.contentType()?.subtype?.contains("json") == true
                ) {
                    // The error body is read once into text, since it can only be consumed once.
                    val text = response.errorBody()?.string().orEmpty()
                    val message = runCatching {
                        ApiClient.gson.fromJson(text, ApiEnvelope::class.java).error?.message
                    }.getOrNull()
                    store.clear()
                    mutable.update { it.copy(pending = false) }
                    throw IllegalStateException(message ?: "Revisa los datos y actualiza la factura.")
                }
                val invoice = result(response)
                store.clear()
                mutable.update { it.copy(invoice = invoice, busy = false, pending = false) }
                load(mutable.value.query, false)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // This message is used only when the exception has no message of its own.
                mutable.update { it.copy(
                    busy = false,
                    error = error.message ?: "Consulta el resultado pendiente. No registres el pago por segunda vez."
                ) }
            }
        }
    }

    /**
     * Requires a selected invoice and an idle model. It writes to
     * cacheDir/billing-pdf/factura-<id>.pdf, replacing any earlier download for that invoice.
     */
    fun pdf() {
        val invoice = mutable.value.invoice ?: return
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        job = viewModelScope.launch {
            try {
                val response = api.billingPdf("Bearer ${token()}", invoice.id)
                if (!response.isSuccessful) throw IllegalStateException("No se pudo preparar el PDF.")
                val body = response.body() ?: throw IllegalStateException("No se recibió el PDF.")
                // Writing and checking the file run on the IO dispatcher.
                val file = withContext(Dispatchers.IO) {
                    val directory = File(getApplication<Application>().cacheDir, "billing-pdf").apply { mkdirs() }
                    File(directory, "factura-${invoice.id}.pdf").also { target ->
                        body.use { source -> target.outputStream().use { source.byteStream().copyTo(it) } }
                        // The file must be longer than 5 bytes and start with the ASCII header
                        // %PDF-; a 3-byte or HTML error body fails this check.
                        val valid = target.length() > 5 && target.inputStream().use {
                            val bytes = ByteArray(5)
                            it.read(bytes) == 5 && String(bytes) == "%PDF-"
                        }
                        if (!valid) throw IllegalStateException("El PDF está incompleto.")
                    }
                }
                mutable.update { it.copy(busy = false, pdf = file) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.update { it.copy(busy = false, error = error.message) }
            }
        }
    }

    /**
     * Only the reference is cleared; the cached file stays on disk.
     */
    fun closePdf() = mutable.update { it.copy(pdf = null) }
}
