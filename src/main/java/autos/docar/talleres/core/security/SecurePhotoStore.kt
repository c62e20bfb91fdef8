/*
 * Keeps photos picked for an upload (workshop registration photos, the home background) in
 * app-private storage until they are sent, encrypted at rest. import reads a content URI, turns
 * the image into a scaled JPEG as SecureEvidenceQueueStore does, encrypts it with an AES-GCM key
 * held in the Android keystore and writes it into a folder per request id; it returns the path, a
 * small Base64 thumbnail and a file name. readBase64 decrypts only when called. Public methods are
 * synchronized on the instance, and every path a caller passes goes through checkedFile before use.
 */
package autos.docar.talleres.core.security

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

class SecurePhotoStore(
    private val context: Context,
) {
    private val cipher = KeystoreCipher("docar_workshop_photos_v1")
    /**
     * Holds one folder per request id; checkedFile rejects any path outside it.
     */
    private val root = File(context.filesDir, "workshop-photos").apply { mkdirs() }

    @Synchronized
    fun import(requestId: String, uri: Uri): StoredPhoto {
        val folder = requestFolder(requestId)
        val outputBytes = prepareImage(context, uri, MAX_BYTES)
        // A payload of exactly 10,485,760 bytes is accepted; only larger or empty payloads throw.
        if (outputBytes.isEmpty() || outputBytes.size > MAX_BYTES) {
            throw IllegalArgumentException("La fotografía debe pesar menos de 10 MB.")
        }
        // The thumbnail is made before anything is written, so a failure leaves no file behind.
        val thumbnail = prepareThumbnail(outputBytes)
        val photoId = UUID.randomUUID().toString()
        val filename = safeFilename(displayName(uri).ifBlank { "fotografia-$photoId.jpg" })
        folder.mkdirs()
        val encryptedFile = File(folder, "$photoId.data")
        encryptedFile.writeBytes(cipher.encrypt(outputBytes))
        return StoredPhoto(
            encryptedPath = encryptedFile.absolutePath,
            thumbnailBase64 = Base64.encodeToString(thumbnail, Base64.NO_WRAP),
            filename = filename,
        )
    }

    /**
     * Throws if the path leaves root, or if decrypt finds the file truncated or failing its GCM
     * tag.
     */
    @Synchronized
    fun readBase64(encryptedPath: String): String {
        val file = checkedFile(encryptedPath)
        return Base64.encodeToString(cipher.decrypt(file.readBytes()), Base64.NO_WRAP)
    }

    /**
     * A missing file is ignored; a path outside root throws.
     */
    @Synchronized
    fun delete(path: String) {
        checkedFile(path).delete()
    }

    /**
     * Deletes the request's folder with every photo in it; an unknown request id does nothing.
     */
    @Synchronized
    fun clearRequest(requestId: String) {
        requestFolder(requestId).deleteRecursively()
    }

    /**
     * Only ASCII letters, digits, underscore and hyphen are taken, so a request id can neither
     * climb out of root nor nest folders.
     */
    private fun requestFolder(requestId: String): File {
        require(requestId.matches(REQUEST_ID)) { "Identificador de fotografía no permitido." }
        return File(root, requestId)
    }

    /**
     * Decoded from the output JPEG rather than the URI; longest side capped at 320, quality 72.
     */
    private fun prepareThumbnail(imageBytes: ByteArray): ByteArray {
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalArgumentException("No fue posible leer la imagen seleccionada.")
        val resized = scale(source, 320)
        if (resized !== source) source.recycle()
        return ByteArrayOutputStream().use { stream ->
            resized.compress(Bitmap.CompressFormat.JPEG, 72, stream)
            val output = stream.toByteArray()
            resized.recycle()
            output
        }
    }


    /**
     * Returns "" when the query fails, returns no cursor or has no row.
     */
    private fun displayName(uri: Uri): String = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }.orEmpty()
    }.getOrDefault("")

    /**
     * "Foto Frente.HEIC" becomes "Foto_Frente.jpg": the path is stripped, characters outside
     * ASCII letters, digits, dot, underscore and hyphen are replaced, and the base is capped at 96.
     */
    private fun safeFilename(value: String): String {
        val clean = value.substringAfterLast('/').replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        return clean.substringBeforeLast('.', clean).take(96).ifBlank { "fotografia" } + ".jpg"
    }

    private fun checkedFile(path: String): File {
        // canonicalFile resolves ".." and symlinks before the prefix check; the separator rejects
        // root itself and sibling folders whose names merely start with root's name.
        val file = File(path).canonicalFile
        if (!file.path.startsWith(root.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Ruta de fotografía no permitida.")
        }
        return file
    }

    companion object {
        private const val MAX_BYTES = 10 * 1024 * 1024
        private val REQUEST_ID = Regex("""[A-Za-z0-9_-]{1,128}""")
    }
}
