// Stands in for the app's server (the PHP API in ApiService.kt), for tests and local runs:
// an in-memory HTTP server on 127.0.0.1 that answers the same endpoints with real state.
package com.example.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One "sent" e-mail: the stub prints it instead of mailing it. */
data class Mail(val to: String, val subject: String, val code: String)

class StubServer {
    private val state = StubState()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Binds 127.0.0.1 (port 0 picks a free one) and returns the base URL, e.g. "http://127.0.0.1:8080/". */
    fun start(port: Int = 0): String {
        check(server == null) { "Stub server already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    val outbox: List<Mail> get() = synchronized(state) { state.outbox.toList() }

    fun lastCode(email: String): String? = outbox.lastOrNull { it.to.equals(email.trim(), ignoreCase = true) }?.code

    var maintenanceMessage: String?
        get() = synchronized(state) { state.maintenance }
        set(value) = synchronized(state) { state.maintenance = value }

    fun ban(username: String, reason: String) = synchronized(state) {
        requireNotNull(state.findUser(username)) { "No user $username" }.banReason = reason
    }

    fun createUser(
        username: String, password: String, displayName: String, email: String,
        twoFactor: Boolean = false, verified: Boolean = true
    ): Int = synchronized(state) {
        require(state.nameTaken(username) == null && state.emailOwner(email) == null) { "$username or $email is taken" }
        state.addUser(username, password, displayName, email).also {
            it.twoFactor = twoFactor
            it.verified = verified
        }.id
    }

    fun fcmToken(userId: Int): String? = synchronized(state) { state.user(userId).fcmToken }

    fun setZenPoints(userId: Int, points: Float) = synchronized(state) { state.user(userId).zenPoints = points }

    fun setBotCreationBanned(userId: Int, banned: Boolean) = synchronized(state) { state.user(userId).botCreationBanned = banned }

    /** Posts [text] into [chatId] as [userId] (who must be a member), bypassing the sending rules. */
    fun sendAs(userId: Int, chatId: Int, text: String): Int = synchronized(state) {
        val chat = requireNotNull(state.chats[chatId]) { "No chat $chatId" }
        require(userId in chat.members) { "User $userId is not in chat $chatId" }
        state.post(chat, state.user(userId), text, null).id
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            if (ex.requestMethod == "GET" && path.contains("/uploads/")) {
                val file = synchronized(state) { state.files[URLDecoder.decode(path.substringAfterLast("/uploads/"), "UTF-8")] }
                if (file == null) send(ex, Res(404, fail("Файл не найден")))
                else {
                    ex.responseHeaders.add("Content-Type", file.contentType)
                    ex.sendResponseHeaders(200, if (file.bytes.isEmpty()) -1 else file.bytes.size.toLong())
                    ex.responseBody.use { it.write(file.bytes) }
                }
                return
            }
            val req = readRequest(ex, path)
            send(ex, synchronized(state) { state.dispatch(path.substringAfterLast('/'), req) })
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, Res(400, fail("Ошибка запроса: ${e.message}")))
        } finally {
            ex.close()
        }
    }

    private fun readRequest(ex: HttpExchange, path: String): Req {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = LinkedHashMap<String, Any?>()
        val files = ArrayList<UploadPart>()
        if (type.startsWith("multipart/", ignoreCase = true)) {
            val boundary = type.substringAfter("boundary=").substringBefore(';').trim().trim('"')
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val data = part.body.readByteArray()
                    if (fileName == null) body[name] = String(data, Charsets.UTF_8)
                    else files += UploadPart(name, fileName, part.headers["Content-Type"]
                        ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream", data)
                }
            }
        } else if (bytes.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            (json.fromJson(String(bytes, Charsets.UTF_8)) as? Map<String, Any?>)?.let { body.putAll(it) }
        }
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
        return Req(
            method = ex.requestMethod, query = query, body = body, files = files,
            callerId = ex.requestHeaders.getFirst("User-Id")?.trim()?.toDoubleOrNull()?.toInt(),
            base = "http://$host${path.substringBeforeLast('/')}/"
        )
    }

    private fun send(ex: HttpExchange, res: Res) {
        val bytes = json.toJson(res.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(res.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val json = Moshi.Builder().build().adapter<Any>(Any::class.java)
    }
}

fun main(args: Array<String>) {
    val server = StubServer()
    val url = server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub server: $url")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
