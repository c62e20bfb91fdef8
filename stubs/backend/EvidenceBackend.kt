/*
 * Part of the backend stand-in (BackendStandIn.kt): the routes through which the app uploads, shows
 * and manages the signed-in workshop's evidence, over WorkshopBackend's records, so every file shows
 * in its service (evidence_count, cover_evidence_id), in the dashboard's evidences and metrics, and
 * in the activity. POST workshops/evidence stores one file sent as base64 (WorkshopEvidenceRequest)
 * once per X-Request-ID: a repeated id answers what its first upload stored, and stores nothing.
 * The file's type is read from its first bytes, or from its name's extension when those say nothing.
 * GET workshops/evidence/{id}/content answers the stored bytes with their type, and .../preview a
 * smaller JPEG: the preview the app uploaded with the file (also a video's first frame), or else one
 * scaled down from the stored image to at most 320 pixels a side; other files have none. POST
 * workshops/evidence/manage renames and describes one evidence (update_caption) or sends several to
 * the workshop's trash (trash), also once per X-Request-ID.
 */
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.UUID
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

class EvidenceBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    init {
        // Previews are drawn off-screen; there is no display here.
        System.setProperty("java.awt.headless", "true")
        ImageIO.setUseCache(false)
        backend.route("POST", "workshops/evidence") { call -> upload(call) }
        backend.route("GET", "workshops/evidence/{evidenceId}/content") { call ->
            val evidence = evidence(call)
            RawBody(evidence.content, evidence.mimeType)
        }
        backend.route("GET", "workshops/evidence/{evidenceId}/preview") { call -> RawBody(preview(evidence(call)), "image/jpeg") }
        backend.route("POST", "workshops/evidence/manage") { call -> manage(call) }
    }

    private fun upload(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        // Looked up without starting the workshop's records, as a failed upload must leave none.
        val known = records.workshops[companyId]
        requestId.takeIf { it.isNotEmpty() }?.let { known?.uploads?.get(it) }?.let { id ->
            val first = (known!!.evidence + known.trash).first { it.id == id }
            return result(first, replayed = true, "Esta evidencia ya se había recibido; no se guardó otra copia.")
        }
        val serviceId = id(call, "service_id")
        val customerServiceId = id(call, "customer_service_id")
        // The stand-in holds no services ordered through Docar, only the workshop's own.
        if (serviceId != 0L) throw Failure(404, "service_not_found", "No encontramos ese servicio de Docar en este taller.")
        if (customerServiceId != 0L) records.findService(companyId, customerServiceId)
        val content = base64(call.text("data"), "El archivo de la evidencia")
        if (content.isEmpty()) throw Failure(422, "empty_file", "El archivo de la evidencia está vacío.")
        if (content.size > MAX_BYTES) throw Failure(422, "file_too_large", "La evidencia debe pesar menos de 10 MB.")
        val filename = call.text("filename").substringAfterLast('/').substringAfterLast('\\')
        val mimeType = sniff(content, filename) ?: byExtension(filename)
            ?: throw Failure(422, "unsupported_file", "Tipo de archivo no admitido: sube fotos, videos, PDF o documentos de Word.")
        val preview = call.text("preview_data").takeIf { it.isNotEmpty() }?.let { base64(it, "La vista previa") }?.takeIf { it.isNotEmpty() }
        if (preview != null) {
            if (!isJpeg(preview)) throw Failure(422, "invalid_preview", "La vista previa debe ser una imagen JPEG.")
            if (preview.size > MAX_BYTES) throw Failure(422, "invalid_preview", "La vista previa debe pesar menos de 10 MB.")
        }
        val type = call.text("evidence_type").ifBlank { "photo" }
        if (type !in TYPES) throw Failure(422, "validation_error", "Tipo de evidencia desconocido: $type.")
        val title = call.text("title")
        val description = call.text("description")
        if (title.length > 128) throw Failure(422, "validation_error", "El título no puede pasar de 128 caracteres.")
        if (description.length > 1000) throw Failure(422, "validation_error", "La descripción no puede pasar de 1000 caracteres.")
        if (filename.length > 255) throw Failure(422, "validation_error", "El nombre del archivo es demasiado largo.")
        val evidence = records.addEvidence(
            companyId, customerServiceId, title = title, mimeType = mimeType, content = content, type = type,
            vehicleZone = call.text("vehicle_zone").take(64).ifBlank { null }, description = description,
            groupUuid = call.text("group_uuid").take(128).ifBlank { requestId.ifEmpty { UUID.randomUUID().toString() } },
            capturedAt = capturedAt(call.text("captured_at")), filename = filename, preview = preview,
        )
        if (requestId.isNotEmpty()) records.workshopOf(companyId).uploads[requestId] = evidence.id
        return result(evidence, replayed = false, "Evidencia «${evidence.title}» recibida.")
    }

    /** Answered as WorkshopEvidenceResult, with the evidence as the dashboard lists it. */
    private fun result(evidence: WorkshopEvidence, replayed: Boolean, message: String): Map<String, Any?> = mapOf(
        "id" to evidence.id,
        "title" to evidence.title,
        "service_id" to 0L,
        "customer_service_id" to evidence.customerServiceId,
        "vehicle_zone" to evidence.vehicleZone.orEmpty(),
        "sent" to true,
        "replayed" to replayed,
        "message" to message,
        "evidence" to records.evidenceJson(evidence),
    )

    /** The workshop's evidence named by the path, if it is still in its lists (not in the trash). */
    private fun evidence(call: Call): WorkshopEvidence {
        val companyId = backend.auth.session(call).account.companyId
        val id = call.params["evidenceId"]?.toLongOrNull() ?: throw Failure(404, "evidence_not_found", "No encontramos la evidencia en este taller.")
        return records.findEvidence(companyId, id)
    }

    /** The uploaded preview, or the stored image scaled down to PREVIEW_SIDE and kept for next time. */
    private fun preview(evidence: WorkshopEvidence): ByteArray {
        evidence.preview?.let { return it }
        if (!evidence.mimeType.startsWith("image/")) {
            throw Failure(404, "preview_not_available", "Esta evidencia no es una imagen; ábrela para verla.")
        }
        val image = runCatching { ImageIO.read(ByteArrayInputStream(evidence.content)) }.getOrNull()
            ?: throw Failure(404, "preview_not_available", "No pudimos generar la vista previa de esta imagen; ábrela para verla.")
        val scale = minOf(1.0, PREVIEW_SIDE.toDouble() / maxOf(image.width, image.height))
        val width = maxOf(1, Math.round(image.width * scale).toInt())
        val height = maxOf(1, Math.round(image.height * scale).toInt())
        // JPEG has no transparency: transparent parts turn white.
        val small = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = small.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            graphics.color = Color.WHITE
            graphics.fillRect(0, 0, width, height)
            graphics.drawImage(image, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val bytes = ByteArrayOutputStream()
        try {
            ImageIO.createImageOutputStream(bytes).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = 0.8f
                }
                writer.write(null, IIOImage(small, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return bytes.toByteArray().also { evidence.preview = it }
    }

    private fun manage(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        requestId.takeIf { it.isNotEmpty() }?.let { records.workshops[companyId]?.managed?.get(it) }?.let { (operation, ids) ->
            return mapOf("operation" to operation, "evidence_ids" to ids, "replayed" to true, "message" to "Este cambio ya se había aplicado.")
        }
        val operation = call.text("operation")
        val ids = evidenceIds(call.body.get("evidence_ids"))
        val (changed, message) = when (operation) {
            "update_caption" -> {
                if (ids.size != 1) throw Failure(422, "validation_error", "Elige una sola evidencia para cambiar su nombre y texto.")
                val evidence = records.updateEvidenceCaption(companyId, ids[0], call.text("filename_stem"), call.text("description"), call.text("title"))
                listOf(evidence.id) to "Evidencia actualizada: ${evidence.filename}."
            }
            "trash" -> {
                val trashed = records.trashEvidence(companyId, ids)
                trashed.map { it.id } to if (trashed.size == 1) "Evidencia enviada a la papelera." else "${trashed.size} evidencias enviadas a la papelera."
            }
            "" -> throw Failure(422, "validation_error", "Indica qué hacer con la evidencia.")
            else -> throw Failure(422, "unknown_operation", "Operación desconocida para evidencias: $operation.")
        }
        if (requestId.isNotEmpty()) records.workshopOf(companyId).managed[requestId] = operation to changed
        return mapOf("operation" to operation, "evidence_ids" to changed, "replayed" to false, "message" to message)
    }

    /** A list of ids sent as JSON numbers or numeric text; anything else is refused. */
    private fun evidenceIds(element: JsonElement?): List<Long> {
        if (element == null || element.isJsonNull) return emptyList()
        if (!element.isJsonArray) throw Failure(422, "validation_error", "La lista de evidencias no es válida.")
        return (element as JsonArray).map { item ->
            item.takeIf { it.isJsonPrimitive }?.asString?.trim()?.toLongOrNull()?.takeIf { it > 0 }
                ?: throw Failure(422, "validation_error", "La lista de evidencias no es válida.")
        }
    }

    private fun id(call: Call, key: String): Long {
        val element = call.body.get(key)?.takeUnless { it.isJsonNull } ?: return 0L
        return element.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { "0" }?.toLongOrNull()?.takeIf { it >= 0 }
            ?: throw Failure(422, "validation_error", "El identificador $key no es válido.")
    }

    private fun base64(text: String, what: String): ByteArray = try {
        Base64.getDecoder().decode(text.replace(Regex("\\s"), ""))
    } catch (_: IllegalArgumentException) {
        throw Failure(422, "invalid_file", "$what no llegó completo (base64 inválido).")
    }

    /** When the device took it: "yyyy-MM-dd HH:mm:ss" as the app writes it (read as UTC, as stamp writes), or an ISO instant; blank is now. */
    private fun capturedAt(text: String): Instant {
        if (text.isBlank()) return Instant.ofEpochMilli(backend.auth.now())
        return try {
            LocalDateTime.parse(text, CAPTURED).toInstant(ZoneOffset.UTC)
        } catch (_: DateTimeParseException) {
            try {
                Instant.parse(text)
            } catch (_: DateTimeParseException) {
                throw Failure(422, "validation_error", "La fecha de captura no es válida: $text (usa AAAA-MM-DD HH:MM:SS).")
            }
        }
    }

    private fun isJpeg(bytes: ByteArray) = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()

    /** The type the file's first bytes show, for the kinds of file the app uploads; null when they show none of them. */
    private fun sniff(bytes: ByteArray, filename: String): String? {
        fun ascii(from: Int, text: String) = bytes.size >= from + text.length && text.indices.all { bytes[from + it] == text[it].code.toByte() }
        fun starts(vararg signature: Int) = bytes.size >= signature.size && signature.indices.all { bytes[it] == signature[it].toByte() }
        return when {
            isJpeg(bytes) -> "image/jpeg"
            starts(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "image/gif"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "image/webp"
            ascii(4, "ftyp") -> when {
                HEIF_BRANDS.any { ascii(8, it) } -> "image/heic"
                ascii(8, "qt  ") -> "video/quicktime"
                ascii(8, "M4V") -> "video/x-m4v"
                else -> "video/mp4"
            }
            starts(0x1A, 0x45, 0xDF, 0xA3) -> "video/webm"
            ascii(0, "%PDF-") -> "application/pdf"
            starts(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1) -> "application/msword"
            // A .docx is a zip; any other zip is not something the app sends.
            starts(0x50, 0x4B, 0x03, 0x04) && filename.endsWith(".docx", ignoreCase = true) -> DOCX
            else -> null
        }
    }

    private fun byExtension(filename: String): String? = EXTENSIONS[filename.substringAfterLast('.', "").lowercase()]

    companion object {
        /** The app's own cap on an evidence file: 10 MiB. */
        private const val MAX_BYTES = 10 * 1024 * 1024
        private const val PREVIEW_SIDE = 320
        private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        private val TYPES = setOf("photo", "video", "document")
        private val HEIF_BRANDS = listOf("heic", "heix", "heif", "mif1", "msf1")
        private val CAPTURED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val EXTENSIONS = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
            "heic" to "image/heic", "mp4" to "video/mp4", "mov" to "video/quicktime", "m4v" to "video/x-m4v", "webm" to "video/webm",
            "pdf" to "application/pdf", "doc" to "application/msword", "docx" to DOCX,
        )
    }
}
