/*
 * Keeps a queue of pending workshop evidence (images, videos, PDFs and Word files) in app-private
 * storage, encrypted at rest. import reads a content URI and turns images into scaled JPEGs while
 * copying other types byte for byte. It encrypts the payload, and an optional JPEG preview, with
 * an AES-GCM key held in the Android keystore, then appends a record to an encrypted JSON index.
 * list, readBase64 and readPreviewBase64 decrypt only when called, and remove deletes the files
 * and rewrites the index. Public methods are synchronized on the instance so index
 * read-modify-write cycles never interleave, and every stored path goes through checkedFile before
 * use.
 */
package autos.docar.talleres.core.security

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max

class SecureEvidenceQueueStore(
    private val context: Context,
) {
    private val gson = Gson()
    /**
     * Created in the constructor; data, preview and index files all sit directly in this folder,
     * and checkedFile rejects any path outside it.
     */
    private val root = File(context.filesDir, "workshop-evidence-queue").apply { mkdirs() }
    /**
     * An absent index means an empty queue; it is always replaced whole through saveIndex.
     */
    private val indexFile = File(root, "queue.index")

    @Synchronized
    fun import(
        uri: Uri,
        groupUuid: String,
        serviceId: Long,
        customerServiceId: Long,
        title: String,
        description: String,
        evidenceType: String,
        vehicleZone: String,
    ): PendingWorkshopEvidence {
        val sourceMime = context.contentResolver.getType(uri).orEmpty()
        val sourceName = displayName(uri)
        // Type is taken from either the MIME type or the name suffix, so a blank MIME still
        // classifies by display name; PDF wins over Word, and Word over video.
        val isPdf = sourceMime == "application/pdf" || sourceName.endsWith(".pdf", ignoreCase = true)
        val isDocument = isWordDocument(sourceMime, sourceName)
        val isVideo = sourceMime.startsWith("video/") || isVideoName(sourceName)
        // readLimited aborts once MAX_BYTES is passed, but prepareImage can still exceed the cap
        // at its lowest quality, which the check below catches.
        val outputBytes = when {
            isPdf || isDocument || isVideo -> readLimited(uri)
            else -> prepareImage(context, uri, MAX_BYTES)
        }
        // A payload of exactly 10,485,760 bytes is accepted; only larger or empty payloads throw.
        if (outputBytes.isEmpty() || outputBytes.size > MAX_BYTES) {
            throw IllegalArgumentException("La evidencia debe pesar menos de 10 MB.")
        }

        // The requestId names the .data and .preview files and is the key remove matches on.
        val requestId = UUID.randomUUID().toString()
        val outputExtension = when {
            isPdf -> "pdf"
            isDocument -> documentExtension(sourceName)
            isVideo -> videoExtension(sourceMime, sourceName)
            else -> "jpg"
        }
        val outputMime = when {
            isPdf -> "application/pdf"
            // With no MIME from the resolver, the Word type follows the computed extension.
            isDocument -> sourceMime.ifBlank {
                if (outputExtension == "docx") "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                else "application/msword"
            }
            isVideo -> sourceMime.ifBlank { "video/mp4" }
            else -> "image/jpeg"
        }
        // The source extension is replaced: "Foto Frente.HEIC" becomes "Foto_Frente.jpg"; a blank
        // name falls back to "evidencia-<requestId>.<ext>".
        val filename = safeFilename(
            value = sourceName.ifBlank { "evidencia-$requestId.$outputExtension" },
            extension = outputExtension,
        )
        val encryptedFile = File(root, "$requestId.data")
        encryptedFile.writeBytes(encrypt(outputBytes))

        // Videos get their first frame and images are re-decoded from the output JPEG; PDFs and
        // Word files get no preview, leaving encryptedPreviewPath null.
        val previewBytes = when {
            isVideo -> prepareVideoPreview(uri)
            !isPdf && !isDocument -> prepareImagePreview(outputBytes)
            else -> null
        }
        val encryptedPreviewFile = previewBytes?.let { bytes ->
            File(root, "$requestId.preview").also { file ->
                file.writeBytes(encrypt(bytes))
            }
        }

        // Text fields are trimmed and capped; a blank group falls back to requestId, a blank title
        // to a default, and a blank zone becomes null.
        val evidence = PendingWorkshopEvidence(
            requestId = requestId,
            groupUuid = groupUuid.trim().take(128).ifBlank { requestId },
            encryptedPath = encryptedFile.absolutePath,
            encryptedPreviewPath = encryptedPreviewFile?.absolutePath,
            serviceId = serviceId,
            customerServiceId = customerServiceId,
            title = title.trim().take(128).ifBlank { "Evidencia del taller" },
            description = description.trim().take(1000),
            filename = filename,
            mimeType = outputMime,
            evidenceType = if (isPdf || isDocument) {
                "document"
            } else if (isVideo) {
                "video"
            } else {
                // The caller's evidenceType is kept only for images.
                evidenceType
            },
            vehicleZone = vehicleZone.trim().take(64).ifBlank { null },
            capturedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
            createdAt = System.currentTimeMillis(),
        )
        // The index is re-read inside this synchronized call and rewritten in full with the new
        // entry appended.
        saveIndex(listInternal() + evidence)
        return evidence
    }

    @Synchronized
    fun list(): List<PendingWorkshopEvidence> = listInternal().sortedBy { it.createdAt }

    @Synchronized
    fun readBase64(item: PendingWorkshopEvidence): String {
        // Throws if the stored path leaves root, or if decrypt finds the file truncated or failing
        // its GCM tag.
        val file = checkedFile(item.encryptedPath)
        return Base64.encodeToString(decrypt(file.readBytes()), Base64.NO_WRAP)
    }

    @Synchronized
    fun readPreviewBase64(item: PendingWorkshopEvidence): String {
        // An empty string covers both "no preview recorded" and "preview file gone".
        val path = item.encryptedPreviewPath ?: return ""
        val file = checkedFile(path)
        if (!file.isFile) return ""
        return Base64.encodeToString(decrypt(file.readBytes()), Base64.NO_WRAP)
    }

    @Synchronized
    fun remove(requestId: String) {
        val current = listInternal()
        val removed = current.firstOrNull { it.requestId == requestId }
        if (removed != null) {
            // Delete failures are ignored; the index is rewritten even for an unknown requestId,
            // which also drops entries listInternal filtered out.
            runCatching { checkedFile(removed.encryptedPath).delete() }
            removed.encryptedPreviewPath?.let { runCatching { checkedFile(it).delete() } }
        }
        saveIndex(current.filterNot { it.requestId == requestId })
    }

    /**
     * Any read, decrypt or parse failure yields an empty list, so the next saveIndex overwrites an
     * unreadable index; entries whose data file is missing are dropped silently.
     */
    private fun listInternal(): List<PendingWorkshopEvidence> {
        if (!indexFile.exists()) return emptyList()
        return runCatching {
            val json = String(decrypt(indexFile.readBytes()), Charsets.UTF_8)
            val type = object : TypeToken<List<PendingWorkshopEvidence>>() {}.type
            (gson.fromJson<List<PendingWorkshopEvidence>>(json, type) ?: emptyList())
                .filter { evidence -> runCatching { checkedFile(evidence.encryptedPath).isFile }.getOrDefault(false) }
        }.getOrDefault(emptyList())
    }

    private fun saveIndex(items: List<PendingWorkshopEvidence>) {
        // Writing a temp file and then renaming it replaces the index in one step; if the rename
        // fails, the old index is deleted and the rename retried before giving up.
        val temporaryFile = File(root, "queue.index.tmp")
        temporaryFile.writeBytes(encrypt(gson.toJson(items).toByteArray(Charsets.UTF_8)))
        if (!temporaryFile.renameTo(indexFile)) {
            indexFile.delete()
            if (!temporaryFile.renameTo(indexFile)) {
                throw IllegalStateException("No fue posible conservar la cola de evidencias.")
            }
        }
    }

    private fun prepareImagePreview(imageBytes: ByteArray): ByteArray? {
        // Decoding the already-compressed JPEG rather than the URI avoids reading the source
        // again; an undecodable result gives no preview.
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        return compressPreview(source)
    }

    private fun prepareVideoPreview(uri: Uri): ByteArray? {
        val metadata = MediaMetadataRetriever()
        return try {
            metadata.setDataSource(context, uri)
            // Takes the sync frame nearest time zero; any RuntimeException from the retriever just
            // means no preview, and import carries on.
            val frame = metadata.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            compressPreview(frame)
        } catch (_: RuntimeException) {
            null
        } finally {
            runCatching { metadata.release() }
        }
    }

    /**
     * Longest side capped at 900, JPEG quality 76; both bitmaps are recycled, so callers must not
     * reuse source.
     */
    private fun compressPreview(source: Bitmap): ByteArray {
        val resized = scale(source, 900)
        if (resized !== source) source.recycle()
        return ByteArrayOutputStream().use { stream ->
            resized.compress(Bitmap.CompressFormat.JPEG, 76, stream)
            val output = stream.toByteArray()
            resized.recycle()
            output
        }
    }

    /**
     * Throws as soon as the running total passes MAX_BYTES, so at most one 16 KB buffer beyond the
     * cap is held; a null stream throws too.
     */
    private fun readLimited(uri: Uri): ByteArray = context.contentResolver.openInputStream(uri).use { stream ->
        if (stream == null) throw IllegalArgumentException("No fue posible abrir el documento.")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            if (output.size() > MAX_BYTES) {
                throw IllegalArgumentException("La evidencia debe pesar menos de 10 MB.")
            }
        }
        output.toByteArray()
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

    private fun safeFilename(value: String, extension: String): String {
        // Strips any path, then replaces every character outside ASCII letters, digits, dot,
        // underscore and hyphen.
        val clean = value.substringAfterLast('/').replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        // Without a dot the whole name is the base; the base is capped at 96 characters before the
        // extension is added.
        return clean.substringBeforeLast('.', clean).take(96).ifBlank { "evidencia" } + ".$extension"
    }

    private fun isVideoName(value: String): Boolean = value.endsWith(".mp4", true) ||
        value.endsWith(".mov", true) || value.endsWith(".m4v", true) || value.endsWith(".webm", true)

    private fun isWordDocument(mimeType: String, filename: String): Boolean = mimeType ==
        "application/msword" ||
        mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
        filename.endsWith(".doc", true) ||
        filename.endsWith(".docx", true)

    /**
     * Anything not ending in .doc, including a MIME-only match, becomes docx.
     */
    private fun documentExtension(filename: String): String = if (filename.endsWith(".doc", true)) "doc" else "docx"

    /**
     * The name suffix wins over the MIME type, and an unknown video defaults to mp4.
     */
    private fun videoExtension(mimeType: String, filename: String): String = when {
        filename.lowercase(Locale.US).endsWith(".mov") -> "mov"
        filename.lowercase(Locale.US).endsWith(".m4v") -> "m4v"
        filename.lowercase(Locale.US).endsWith(".webm") -> "webm"
        mimeType == "video/quicktime" -> "mov"
        mimeType == "video/webm" -> "webm"
        else -> "mp4"
    }

    private fun checkedFile(path: String): File {
        // canonicalFile resolves ".." and symlinks before the prefix check.
        val file = File(path).canonicalFile
        // Adding the separator rejects root itself and sibling folders whose names merely start
        // with root's name.
        if (!file.path.startsWith(root.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Ruta de evidencia no permitida.")
        }
        return file
    }

    // Stored as the IV followed by the ciphertext.
    private fun encrypt(clear: ByteArray): ByteArray {
        // With a keystore-generated GCM key the cipher creates a fresh random IV on each init, and
        // that IV is what gets prepended.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        return cipher.iv + cipher.doFinal(clear)
    }

    private fun decrypt(value: ByteArray): ByteArray {
        // Inputs no longer than the IV fail require with IllegalArgumentException; a bad tag makes
        // doFinal throw.
        require(value.size > IV_BYTES) { "La evidencia cifrada está incompleta." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, value.copyOfRange(0, IV_BYTES)),
        )
        return cipher.doFinal(value.copyOfRange(IV_BYTES, value.size))
    }

    private fun getOrCreateKey(): SecretKey {
        // The keystore is reloaded on every call; the key is generated under KEY_ALIAS on first
        // use, and if it later disappears, existing files no longer decrypt and the index reads as
        // empty.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        /**
         * 10,485,760 bytes, shared by readLimited, prepareImage's loop and import's final check.
         */
        private const val MAX_BYTES = 10 * 1024 * 1024
        /**
         * Matches the 12-byte IV that encrypt prepends and decrypt splits off.
         */
        private const val IV_BYTES = 12
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "docar_workshop_evidence_queue_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
