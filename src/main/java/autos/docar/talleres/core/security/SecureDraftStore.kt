/*
 * Keeps the workshop registration draft between runs in app-private storage, encrypted with an
 * AES-GCM key held in the Android keystore, as SecureTokenStore keeps the session. The photos stay
 * in SecurePhotoStore; the draft holds only their paths and thumbnails. Nothing is cached: every
 * read goes to the file.
 */
package autos.docar.talleres.core.security

import android.content.Context
import autos.docar.talleres.feature.registration.WorkshopDraft
import com.google.gson.Gson
import java.io.File

internal class SecureDraftStore(context: Context) {
    private val file = File(context.filesDir, "workshop-registration.draft")
    private val cipher = KeystoreCipher("docar_workshop_draft_v1")
    private val gson = Gson()

    /**
     * Null when no draft is stored, or it no longer decrypts or parses: the wizard then starts over.
     */
    @Synchronized
    fun read(): WorkshopDraft? {
        if (!file.exists()) return null
        return runCatching { gson.fromJson(String(cipher.decrypt(file.readBytes()), Charsets.UTF_8), WorkshopDraft::class.java) }.getOrNull()
    }

    @Synchronized
    fun save(draft: WorkshopDraft) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeBytes(cipher.encrypt(gson.toJson(draft).toByteArray(Charsets.UTF_8)))
        check(temp.renameTo(file)) { "No fue posible guardar el borrador del registro." }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}
