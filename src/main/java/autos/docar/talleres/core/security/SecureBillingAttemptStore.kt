/*
 * Keeps the one pending billing attempt (BillingViewModel's BillingAttempt, as JSON) in app-private
 * storage, encrypted with an AES-GCM key held in the Android keystore, as SecureTokenStore keeps the
 * session. Nothing is cached: every call goes to the file, so an attempt saved before the app
 * stopped is still pending at the next start, and is resent with the same request id.
 */
package autos.docar.talleres.core.security

import android.content.Context
import java.io.File

internal class SecureBillingAttemptStore(context: Context) {
    private val file = File(context.filesDir, "billing.attempt")
    private val cipher = KeystoreCipher("docar_billing_attempt_v1")

    /** A stored attempt counts even when it no longer decrypts, so it keeps blocking new actions. */
    @Synchronized
    fun hasPending(): Boolean = file.exists()

    /**
     * Null when no attempt is stored. One that no longer decrypts (the key was lost or the file is
     * damaged) throws instead, so the caller can tell a lost attempt from none.
     */
    @Synchronized
    fun read(): String? {
        if (!file.exists()) return null
        return String(cipher.decrypt(file.readBytes()), Charsets.UTF_8)
    }

    /** Replaces any stored attempt; the temp file keeps the old one intact until the rename. */
    @Synchronized
    fun save(json: String) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeBytes(cipher.encrypt(json.toByteArray(Charsets.UTF_8)))
        check(temp.renameTo(file)) { "No fue posible conservar la operación pendiente." }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}
