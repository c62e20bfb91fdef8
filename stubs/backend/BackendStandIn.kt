/*
 * Stand-in for the workshop backend, a server that can't be had here. A small HTTP server on
 * 127.0.0.1 that answers DocarApiService's paths under /mobile/api/v1/ with the app's JSON
 * envelope ({success, data, error {code, message}, meta {api_version, request_id, server_time}}),
 * keeping its whole state in memory. Each path is a route below; a route answers with the data
 * object or throws Failure, which becomes an error envelope with that HTTP status. A route that
 * serves a file answers RawBody instead, sent as it is with its content type and no envelope.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.security.PublicKey
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

class Failure(val status: Int, val code: String, message: String) : Exception(message)

/** A route's answer sent as it is, with status 200: a file's bytes rather than a JSON envelope. */
class RawBody(val bytes: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap())

class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: JsonObject,
) {
    fun header(name: String): String? = headers[name.lowercase()]
    fun text(key: String): String = body.get(key)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
}

class BackendStandIn(port: Int = 0) : AutoCloseable {
    /** The sign-in options the server offers; Google is offered only with a client id. */
    var googleClientId = "docar-stand-in.apps.googleusercontent.com"
    var emailCodeEnabled = true
    var passwordLoginEnabled = true
    /**
     * While set, answers are lost on the way back: each request is carried out, then the
     * connection closes without a reply, as when the network drops mid-call.
     */
    @Volatile
    var loseAnswers = false
    /** While set, every request is answered 503, as by a server that is briefly down. */
    @Volatile
    var unavailable = false
    /** The key that Google's ID tokens are checked against (Google's published keys, here its stand-in's). */
    var googleKey: PublicKey? = null

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val auth = AuthBackend(this)
    val workshops = WorkshopBackend(this)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$PREFIX"

    init {
        route("GET", "health") { mapOf("status" to "ok") }
        route("GET", "auth/options") {
            mapOf(
                "google_enabled" to googleClientId.isNotBlank(),
                "google_client_id" to googleClientId,
                "email_code_enabled" to emailCodeEnabled,
                "password_login_enabled" to passwordLoginEnabled,
            )
        }
        // A workshop that a person can sign in with (README.md).
        auth.addAccount("Laura Méndez", "taller@docar.test", "Docar2026segura", "Taller Méndez", "MEGL800101AB1", "5512345678")
        server.createContext(PREFIX) { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    /** Adds a route; {name} in the path matches one segment and reaches the handler as params[name]. */
    fun route(method: String, path: String, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.replace(Regex("\\{(\\w+)}"), "(?<$1>[^/]+)")), names, handler)
    }

    private fun answer(exchange: HttpExchange) {
        val requestId = exchange.requestHeaders.getFirst("X-Request-ID") ?: UUID.randomUUID().toString()
        val path = exchange.requestURI.path.removePrefix(PREFIX)
        val (status, data, error) = try {
            if (unavailable) throw Failure(503, "unavailable", "El servicio no está disponible por el momento.")
            val (route, match) = routes.firstNotNullOfOrNull { route ->
                route.pattern.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { route to it }
            } ?: throw Failure(404, "not_found", "Ruta desconocida: $path")
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).asJsonObject
            val call = Call(
                exchange.requestMethod,
                path,
                route.names.associateWith { match.groups[it]!!.value },
                exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    val (key, value) = it.split('=', limit = 2)
                    java.net.URLDecoder.decode(key, "UTF-8") to java.net.URLDecoder.decode(value, "UTF-8")
                },
                exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.first() },
                body,
            )
            Triple(200, synchronized(this) { route.handler(call) }, null)
        } catch (failure: Failure) {
            Triple(failure.status, null, mapOf("code" to failure.code, "message" to failure.message))
        } catch (e: Exception) {
            Triple(400, null, mapOf("code" to "bad_request", "message" to "Solicitud inválida: ${e.message}"))
        }
        if (loseAnswers) return
        if (data is RawBody) {
            exchange.responseHeaders.add("Content-Type", data.contentType)
            exchange.responseHeaders.add("X-Request-ID", requestId)
            data.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(200, data.bytes.size.toLong())
            exchange.responseBody.write(data.bytes)
            return
        }
        val envelope = mapOf(
            "success" to (error == null),
            "data" to data,
            "error" to error,
            "meta" to mapOf("api_version" to "v1", "request_id" to requestId, "server_time" to Instant.now().toString()),
        )
        val bytes = gson.toJson(envelope).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        const val PREFIX = "/mobile/api/v1/"
    }
}
