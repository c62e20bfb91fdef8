/*
 * Signed-in user profile whose snake_case partner and company keys map onto camelCase properties.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class UserData(
    val id: Long,
    val name: String,
    @SerializedName("partner_id") val partnerId: Long,
    val email: String,
    @SerializedName("company_id") val companyId: Long,
    @SerializedName("company_name") val companyName: String,
)
