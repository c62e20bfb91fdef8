/*
 * Holds one page of billing invoices, fiscal issuers and paging state.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-arg constructor.
 */
data class BillingPage(val items: List<BillingInvoice> = emptyList(), val total: Int = 0, @SerializedName("has_more") val hasMore: Boolean = false, @SerializedName("next_offset") val nextOffset: Int = 0, val notice: String = "", val issuers: List<FiscalIssuer> = emptyList())
