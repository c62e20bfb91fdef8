/*
 * Declares suspend calls for customer routes: searching, reading a contact or a service's customer
 * card, and saving updates that carry a request id. The contact save and the tax-document upload
 * and download have default bodies that throw IOException, so they work only where an
 * implementation overrides them.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.CustomerContact
import autos.docar.talleres.core.network.CustomerPage
import autos.docar.talleres.core.network.CustomerTaxDocument
import autos.docar.talleres.core.network.CustomerTaxUpload
import autos.docar.talleres.core.network.CustomerUpdate
import autos.docar.talleres.core.network.ServiceCustomerCard
import java.io.File
import java.io.IOException

/** Contrato para las rutas de clientes. */
interface CustomerGateway {
    /**
     * Leaving out offset reads from offset 0.
     */
    suspend fun search(query: String, offset: Int = 0): CustomerPage
    suspend fun get(id: Long): CustomerContact
    suspend fun service(id: Long): ServiceCustomerCard
    suspend fun saveService(id: Long, requestId: String, body: CustomerUpdate): CustomerContact
    /**
     * Without an override this always throws IOException, leaving saveService as the working save
     * path.
     */
    suspend fun saveContact(
        id: Long,
        requestId: String,
        body: CustomerUpdate
    ): CustomerContact = throw IOException("Actualiza la ficha desde el servicio.")

    /** Sube el documento fiscal del cliente. */
    @Throws(IOException::class)
    suspend fun uploadTaxDocument(
        requestId: String,
        file: File,
        filename: String
    ): CustomerTaxUpload =
        throw IOException("Actualiza la app para adjuntar la cédula.")

    /** Descarga el documento fiscal del cliente a un archivo local. */
    @Throws(IOException::class)
    suspend fun downloadTaxDocument(
        id: Long,
        document: CustomerTaxDocument
    ): File = throw IOException("Actualiza la app para abrir la cédula.")
}
