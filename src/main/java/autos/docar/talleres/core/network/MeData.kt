/*
 * Gson payload holding user and device data plus a registration_required flag.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class MeData(
    val user: UserData,
    val device: DeviceData,
    @SerializedName("registration_required") val registrationRequired: Boolean = false
)
