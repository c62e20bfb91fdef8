/*
 * Backs the customer screens by calling ApiClient.service with a bearer token from
 * SecureTokenStore and unwrapping each ApiEnvelope reply through value(). auth() is evaluated
 * before each request is sent, so a missing token fails with IOException first. value() maps
 * failed replies to CustomerRejected for 400, 403 and 409 and to IOException otherwise, preferring
 * the server's error.message. The tax PDF upload and download run on Dispatchers.IO because they
 * read files and streams.
 */
package autos.docar.talleres.feature.dashboard

import android.content.Context
import android.util.Base64
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.CustomerContact
import autos.docar.talleres.core.network.CustomerPage
import autos.docar.talleres.core.network.CustomerTaxDocument
import autos.docar.talleres.core.network.CustomerTaxUpload
import autos.docar.talleres.core.network.CustomerTaxUploadBody
import autos.docar.talleres.core.network.CustomerUpdate
import autos.docar.talleres.core.network.ServiceCustomerCard
import autos.docar.talleres.core.security.SecureTokenStore
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class CustomerRepository(context: Context) : CustomerGateway {
    private val context = context.applicationContext
    private val store = SecureTokenStore(context.applicationContext)

    private fun auth(): String = "Bearer " + (
        store.read() ?: throw IOException("La sesión terminó. Ingresa nuevamente.")
        )

    private fun <T> value(response: Response<ApiEnvelope<T>>): T {
        val payload = response.body()
        // All three must hold: a successful status, success == true and non-null data; a 200
        // carrying success false still takes the error path.
        if (response.isSuccessful && payload?.success == true && payload.data != null) {
            return payload.data
        }
        // A missing body, invalid JSON or absent error.message yields null here instead of
        // throwing.
        val message = runCatching {
            ApiClient.gson.fromJson(response.errorBody()?.string(), JsonObject::class.java)
                ?.getAsJsonObject("error")
                ?.get("message")
                ?.asString
        }.getOrNull()
        // For example, a 409 with no readable message throws CustomerRejected with the default
        // text, while a 500 throws IOException.
        if (response.code() in listOf(400, 403, 409)) {
            throw CustomerRejected(message ?: "Revisa la ficha antes de guardar.")
        }
        throw IOException(message ?: "No se pudo confirmar el cambio. Actualiza la ficha antes de volver a guardar.")
    }

    override suspend fun search(query: String, offset: Int): CustomerPage =
        value(ApiClient.service.customers(auth(), query, offset))

    override suspend fun get(id: Long): CustomerContact =
        value(ApiClient.service.customer(auth(), id))

    override suspend fun service(id: Long): ServiceCustomerCard =
        value(ApiClient.service.serviceCustomer(auth(), id))

    override suspend fun saveService(
        id: Long,
        requestId: String,
        body: CustomerUpdate,
    ): CustomerContact =
        value(ApiClient.service.saveServiceCustomer(auth(), requestId, id, body))

    override suspend fun saveContact(
        id: Long,
        requestId: String,
        body: CustomerUpdate,
    ): CustomerContact =
        value(ApiClient.service.saveCustomer(auth(), requestId, id, body))

    override suspend fun uploadTaxDocument(
        requestId: String,
        file: File,
        filename: String,
    ): CustomerTaxUpload = withContext(Dispatchers.IO) {
        // Only PDFs copied into the app's private cache folder are accepted.
        val trustedRoot = File(context.cacheDir, "customer-tax-pdfs").canonicalPath + File.separator
        // Canonical paths resolve .. and symbolic links, and the trailing separator keeps a
        // sibling folder such as customer-tax-pdfs-old from passing the prefix check.
        if (!file.canonicalPath.startsWith(trustedRoot)) {
            throw CustomerRejected("Selecciona de nuevo el PDF de la cédula.")
        }
        // The range also rejects empty files.
        if (file.length() !in 1L..CUSTOMER_TAX_DOCUMENT_MAX_BYTES) {
            throw CustomerRejected("La cédula admite hasta 5 MB.")
        }
        // The whole file is read into memory and encoded with NO_WRAP, so the body carries one
        // Base64 string without line breaks.
        value(
            ApiClient.service.customerTaxUpload(
                auth(),
                requestId,
                CustomerTaxUploadBody(
                    filename,
                    Base64.encodeToString(file.readBytes(), Base64.NO_WRAP),
                ),
            ),
        )
    }

    override suspend fun downloadTaxDocument(
        id: Long,
        document: CustomerTaxDocument,
    ): File = withContext(Dispatchers.IO) {
        val response = ApiClient.service.customerTaxDocument(auth(), id)
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // A body that came with a failed status is closed before throwing so the stream is not
            // left open.
            body?.close()
            throw IOException("No se pudo abrir la cédula. Vuelve a intentar.")
        }
        // use closes the stream whether saveCustomerTaxPdf returns or throws; only the resulting
        // file is returned.
        body.use {
            saveCustomerTaxPdf(
                context,
                document.filename,
                it.byteStream(),
                document.sha256,
            ).file
        }
    }
}
