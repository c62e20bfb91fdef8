/*
 * Part of the backend stand-in (BackendStandIn.kt): the signed-in workshop's conversation with
 * Docar's support and its notices, over WorkshopBackend's messages. POST workshops/messages stores
 * the workshop's message once per X-Request-ID: a repeated id answers the message its first call
 * stored, marked replayed. GET workshops/notifications/messages pages the conversation (both sides),
 * newest first, PAGE_SIZE at a time; a page's before is its oldest id, and ?before= asks for what
 * came earlier. GET workshops/notifications answers the notices still unread, counted per section,
 * with the section totals; POST workshops/notifications/read keeps the app's receipts in the
 * workshop's board and drops the notices they cover, answering the same. Support writes through
 * supportMessage, which raises a notice in messages: like addMessage, it starts an empty workshop
 * (one its first dashboard will not seed) if none exists yet.
 */
package stubs.backend

/** A change the workshop has not seen yet, in the shape of the app's WorkshopNotice. */
data class Notice(val key: String, val revision: Long, val section: String, val kinds: List<String>)

/** One workshop's open notices, the receipts the app sent (key to revision), and its sent messages by X-Request-ID. */
class NoticeBoard {
    val notices = mutableListOf<Notice>()
    val receipts = mutableListOf<Pair<String, Long>>()
    val sent = mutableMapOf<String, Long>()
}

class NotificationsBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    val boards = mutableMapOf<Long, NoticeBoard>()

    init {
        backend.route("POST", "workshops/messages") { call -> send(call) }
        backend.route("GET", "workshops/notifications/messages") { call -> inbox(call) }
        backend.route("GET", "workshops/notifications") { call -> snapshot(backend.auth.session(call).account.companyId) }
        backend.route("POST", "workshops/notifications/read") { call -> read(call) }
    }

    /** A message from Docar's support to the workshop; the workshop is told by a notice in messages. */
    fun supportMessage(companyId: Long, body: String): WorkshopMessage = synchronized(backend) {
        val message = records.addMessage(companyId, "Soporte Docar", body)
        boardOf(companyId).notices += Notice("message-${message.id}", 1, "messages", listOf("mensaje"))
        message
    }

    private fun boardOf(companyId: Long) = boards.getOrPut(companyId) { NoticeBoard() }

    private fun send(call: Call): Map<String, Any?> {
        val account = backend.auth.session(call).account
        val board = boardOf(account.companyId)
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        requestId.takeIf { it.isNotEmpty() }?.let { board.sent[it] }?.let { return mapOf("id" to it, "sent" to true, "replayed" to true) }
        val body = call.text("message")
        if (body.isBlank()) throw Failure(422, "validation_error", "Escribe un mensaje antes de enviarlo.")
        val message = records.addMessage(account.companyId, account.companyName.ifBlank { account.name }, body, fromWorkshop = true)
        if (requestId.isNotEmpty()) board.sent[requestId] = message.id
        return mapOf("id" to message.id, "sent" to true, "replayed" to false)
    }

    private fun inbox(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val before = call.query["before"]?.let { it.toLongOrNull() ?: throw Failure(422, "validation_error", "Página de mensajes no válida: $it.") }
        // Read without starting the workshop's records, which its first dashboard seeds.
        val earlier = records.workshops[companyId]?.messages.orEmpty().filter { before == null || it.id < before }.sortedByDescending { it.id }
        val page = earlier.take(PAGE_SIZE)
        val notices = boards[companyId]?.notices.orEmpty()
        return mapOf(
            "messages" to page.map { message ->
                mapOf(
                    "id" to message.id, "author" to message.author, "body" to message.body, "date" to WorkshopBackend.stamp(message.date),
                    "from_workshop" to message.fromWorkshop, "notice" to notices.firstOrNull { it.key == "message-${message.id}" },
                )
            },
            "before" to (page.lastOrNull()?.id ?: before ?: 0L),
            "has_more" to (earlier.size > PAGE_SIZE),
        )
    }

    private fun read(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val receipts = call.body.get("receipts")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: throw Failure(422, "validation_error", "Faltan los avisos leídos.")
        val board = boardOf(companyId)
        receipts.map { it.asJsonObject }.forEach { receipt ->
            val key = receipt.get("key").asString
            val revision = receipt.get("revision").asLong
            board.receipts += key to revision
            board.notices.removeAll { it.key == key && it.revision <= revision }
        }
        return snapshot(companyId)
    }

    /** WorkshopNotices: unread notices per section, what each section holds, and the notices. */
    private fun snapshot(companyId: Long): Map<String, Any?> {
        val notices = boards[companyId]?.notices.orEmpty()
        val workshop = records.workshops[companyId]
        return mapOf(
            "counts" to SECTIONS.associateWith { section -> notices.count { it.section == section } },
            "totals" to mapOf(
                "clients" to workshop?.services.orEmpty().size,
                "reports" to workshop?.services.orEmpty().count { it.state == "delivered" },
                "messages" to workshop?.messages.orEmpty().size,
            ),
            // A copy: the envelope is written after the route has let go of the stand-in's lock.
            "items" to notices.toList(),
        )
    }

    companion object {
        const val PAGE_SIZE = 20
        private val SECTIONS = listOf("clients", "reports", "messages")
    }
}
