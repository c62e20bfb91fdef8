/*
 * Issuer entry whose companyId is read from the company_id JSON key.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class FiscalIssuer(@SerializedName("company_id") val companyId: Long = 0L,
    val rfc: String = "", val name: String = "", val current: Boolean = false)
