/*
 * Keeps each owner's pending service registration in app-private storage, one file per owner,
 * encrypted with an AES-GCM key held in the Android keystore, as SecureEvidenceQueueStore keeps
 * its queue. The owner is hashed into the file name, so no owner text reaches the file system.
 * Nothing is cached: every read goes to the file.
 */
package autos.docar.talleres.core.security

import android.content.Context
import autos.docar.talleres.feature.dashboard.RegistrationAttempt
import autos.docar.talleres.feature.dashboard.RegistrationStore
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

internal class SecureRegistrationStore(context: Context) : RegistrationStore {
    private val cipher = KeystoreCipher("docar_workshop_registration_v1")
    private val gson = Gson()
    private val root = File(context.filesDir, "workshop-registrations").apply { mkdirs() }

    /**
     * Null when the owner has no stored attempt. A file that no longer decrypts (the key was lost
     * or the file is damaged) or does not parse throws instead, so the caller can tell a lost
     * attempt from none.
     */
    @Synchronized
    override fun read(owner: String): RegistrationAttempt? {
        val file = fileFor(owner)
        if (!file.exists()) return null
        val json = String(cipher.decrypt(file.readBytes()), Charsets.UTF_8)
        return gson.fromJson(json, RegistrationAttempt::class.java)
            ?: throw IllegalStateException("El registro pendiente está vacío.")
    }

    /**
     * Replaces any attempt already stored for owner; the temp file keeps the old one intact until
     * the rename.
     */
    @Synchronized
    override fun save(owner: String, attempt: RegistrationAttempt) {
        val file = fileFor(owner)
        val temp = File(root, "${file.name}.tmp")
        temp.writeBytes(cipher.encrypt(gson.toJson(attempt).toByteArray(Charsets.UTF_8)))
        check(temp.renameTo(file)) { "No fue posible conservar el registro pendiente." }
    }

    @Synchronized
    override fun clear(owner: String) {
        fileFor(owner).delete()
    }

    /**
     * The SHA-256 of the owner in hex, so "7:3" and any other owner text give a fixed-length,
     * path-safe name.
     */
    private fun fileFor(owner: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8))
        return File(root, digest.joinToString("") { "%02x".format(it) } + ".attempt")
    }
}
