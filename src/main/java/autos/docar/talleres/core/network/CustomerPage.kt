/*
 * Holds one page of customer contacts with paging state, related catalogs and two flags; Gson maps
 * the snake_case JSON keys through SerializedName.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerPage(
    val items: List<CustomerContact> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_offset") val nextOffset: Int = 0,
    val catalogs: CustomerCatalogs = CustomerCatalogs(),
    @SerializedName("company_configured") val companyConfigured: Boolean = false,
    @SerializedName("tax_documents_enabled") val taxDocumentsEnabled: Boolean = false,
)
