/*
 * Gives the device a random UUID, stored in private shared preferences on first read and reused
 * afterwards, plus a readable manufacturer-and-model name.
 */
package autos.docar.talleres.core.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class DeviceIdentity(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("docar_device", Context.MODE_PRIVATE)

    val uuid: String get() {
        val current = preferences.getString(KEY_UUID, null)
        if (current != null) return current
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_UUID, generated).apply()
        return generated
    }

    /**
     * Blank parts are dropped, so an empty model yields only the manufacturer, and if both are
     * blank the name falls back to Android.
     */
    val name: String get() = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android" }

    companion object {
        private const val KEY_UUID = "device_uuid"
    }
}
