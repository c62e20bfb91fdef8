/*
 * Customer card payload: optional contact, default-constructed draft form and catalogs, and a
 * tax_documents_enabled flag defaulting to false.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class ServiceCustomerCard(
    val contact: CustomerContact? = null,
    val draft: CustomerForm = CustomerForm(),
    val catalogs: CustomerCatalogs = CustomerCatalogs(),
    @SerializedName("tax_documents_enabled") val taxDocumentsEnabled: Boolean = false
)
