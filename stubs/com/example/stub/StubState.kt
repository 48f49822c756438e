// Stands in for the app's server (the PHP API in ApiService.kt), for tests and local runs:
// the in-memory records, the shared helpers and the account endpoints (auth, profile, uploads).
package com.example.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

internal class UploadPart(val name: String, val fileName: String, val contentType: String, val bytes: ByteArray)

internal class Req(
    val method: String,
    val query: Map<String, String>,
    val body: Map<String, Any?>,
    val files: List<UploadPart>,
    val callerId: Int?,
    /** Base URL as the client reached the server, for the links to uploaded files. */
    val base: String
) {
    fun file(name: String) = files.firstOrNull { it.name == name }
}

internal class Res(val status: Int, val body: Map<String, Any?>)

internal fun fail(message: String): Map<String, Any?> = linkedMapOf("success" to false, "message" to message)
internal fun refuse(message: String) = Res(200, fail(message))
internal fun ok(vararg fields: Pair<String, Any?>) = Res(200, linkedMapOf<String, Any?>("success" to true).apply { putAll(fields) })

// Retrofit's Moshi sends numbers as doubles (3.0) and the form fields as text: read both.
internal fun Any?.asInt(): Int? = asLong()?.toInt()
internal fun Any?.asLong(): Long? = when (this) {
    is Number -> toLong()
    is Boolean -> if (this) 1 else 0
    is String -> trim().toDoubleOrNull()?.toLong() ?: trim().toBooleanStrictOrNull()?.let { if (it) 1L else 0L }
    else -> null
}
internal fun Any?.asBool(): Boolean? = asLong()?.let { it != 0L }
internal fun Any?.asStr(): String? = when (this) {
    null -> null
    is Double -> if (this % 1.0 == 0.0) toLong().toString() else toString()
    else -> toString()
}
internal val Boolean.bit get() = if (this) 1 else 0

internal class UserRec(val id: Int, var username: String, var password: String, var displayName: String, var email: String) {
    var bio: String? = null
    var avatarUrl: String? = null
    var twoFactor = false
    var verified = true
    var zenPoints = 100f
    var hideGifts = false
    var lastSeen: String? = null
    var fcmToken: String? = null
    var banReason: String? = null
    var botCreationBanned = false
    var loginCode: String? = null
    var resetCode: String? = null
    var wheelReadyAt = 0L
    var evenOddLeft = EVEN_ODD_ATTEMPTS
    var evenOddReadyAt = 0L
    var fastMathLeft = FAST_MATH_QUESTIONS
    var fastMathReadyAt = 0L
}

internal class MemberRec(val userId: Int, var role: String, var canSendPhotos: Int = 1, var muteUntil: Long = 0)

internal class ChatRec(val id: Int, val type: String, var username: String?, var title: String, var description: String?, val creatorId: Int) {
    var avatarUrl: String? = null
    var isPrivate = 0
    var signaturesEnabled = 0
    val members = LinkedHashMap<Int, MemberRec>()
    val messages = ArrayList<MessageRec>()
    val pinnedBy = HashSet<Int>()
    val hiddenFor = HashSet<Int>()
}

internal class MessageRec(val id: Int, val chatId: Int, val senderId: Int, val text: String, val createdAt: String, val replyTo: Int?) {
    var pinned = false
    /** Poll votes: user id to option index. */
    val votes = HashMap<Int, Int>()
}

internal class GiftRec(val id: Int, val ownerId: Int, val code: String, val senderId: Int, val createdAt: String) {
    var rarity: String? = null
    var rerollCount = 0
    var status = "pending"
}

internal class BotRec(val id: Int, val ownerId: Int, val botUserId: Int) {
    var defaultResponse = ""
    var commands = LinkedHashMap<String, String>()
    var callOwnerEnabled = 0
    var callOwnerCommand = ""
    var callOwnerPrompt = ""
    var callOwnerSuccess = ""
    var isAi = 0
    var aiType = "built_in"
    var aiCustomUrl = ""
    var aiCustomKey = ""
    var aiCustomModel = ""
    var aiSystemInstructions = ""
    var aiTokenLimit = 25000
    var aiRateLimit = 10
}

internal class StoredFile(val contentType: String, val bytes: ByteArray)

internal const val EVEN_ODD_ATTEMPTS = 5
internal const val FAST_MATH_QUESTIONS = 10
internal val STAFF = setOf("creator", "editor")
private val AUTHORIZED = setOf(
    "profile.php", "upload_photo.php", "chats.php", "messages.php", "chat_members.php",
    "search.php", "polls.php", "bots.php", "zp.php"
)

/** All server data; every call runs under the StubServer's lock on this object. */
internal class StubState {
    val outbox = ArrayList<Mail>()
    var maintenance: String? = null
    val users = LinkedHashMap<Int, UserRec>()
    val chats = LinkedHashMap<Int, ChatRec>()
    val messages = HashMap<Int, MessageRec>()
    val gifts = LinkedHashMap<Int, GiftRec>()
    val bots = LinkedHashMap<Int, BotRec>()
    val files = HashMap<String, StoredFile>()
    /** Limited gifts handed out: gift code to count, and "userId:code" to count. */
    val giftsSent = HashMap<String, Int>()
    private var nextId = 1
    private var lastStamp = 0L
    private val random = SecureRandom()

    fun newId() = nextId++
    fun now() = System.currentTimeMillis()
    fun rnd(bound: Int) = random.nextInt(bound)

    /** A "yyyy-MM-dd HH:mm:ss.SSS" time that is later than every earlier one, so string order is time order. */
    fun stamp(): String {
        lastStamp = maxOf(now(), lastStamp + 1)
        return formatTime(lastStamp)
    }

    fun formatTime(ms: Long, pattern: String = "yyyy-MM-dd HH:mm:ss.SSS"): String =
        DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ms))

    fun user(id: Int) = requireNotNull(users[id]) { "No user $id" }

    fun findUser(name: String): UserRec? {
        val clean = name.trim().removePrefix("@")
        return users.values.firstOrNull { it.username.equals(clean, ignoreCase = true) }
    }

    fun emailOwner(email: String): UserRec? =
        email.trim().takeIf { it.isNotEmpty() }?.let { e -> users.values.firstOrNull { it.email.equals(e, ignoreCase = true) } }

    /** The user or chat that already holds [name], if any. */
    fun nameTaken(name: String): Any? {
        val clean = name.trim().removePrefix("@")
        return findUser(clean) ?: chats.values.firstOrNull { it.username.equals(clean, ignoreCase = true) }
    }

    fun addUser(username: String, password: String, displayName: String, email: String): UserRec =
        UserRec(newId(), username.trim().removePrefix("@"), password, displayName.ifBlank { username }, email.trim()).also { users[it.id] = it }

    fun mail(to: String, subject: String): String {
        val code = "%06d".format(rnd(1_000_000))
        outbox += Mail(to, subject, code)
        println("MAIL to $to: $subject code $code")
        return code
    }

    fun encode(text: String): String {
        val key = "YOUR_CRYPTO_KEY".toByteArray(Charsets.UTF_8)
        val bytes = text.toByteArray(Charsets.UTF_8)
        for (i in bytes.indices) bytes[i] = (bytes[i].toInt() xor key[i % key.size].toInt()).toByte()
        return "ZEN1" + Base64.getEncoder().encodeToString(bytes)
    }

    fun saveUpload(part: UploadPart, base: String): String {
        val name = "${newId()}_" + part.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "file" }
        files[name] = StoredFile(part.contentType, part.bytes)
        return "${base}uploads/$name"
    }

    fun userJson(u: UserRec, viewer: UserRec?, withGifts: Boolean = false): Map<String, Any?> = linkedMapOf<String, Any?>(
        "id" to u.id, "username" to u.username, "display_name" to u.displayName, "bio" to u.bio,
        "avatar_url" to u.avatarUrl, "email" to if (viewer?.id == u.id) u.email else null,
        "two_factor_enabled" to u.twoFactor.bit, "zen_points" to u.zenPoints, "hide_gifts" to u.hideGifts.bit,
        "last_seen" to u.lastSeen
    ).apply {
        if (withGifts) put("gifts", if (u.hideGifts && viewer?.id != u.id) emptyList()
            else gifts.values.filter { it.ownerId == u.id }.sortedByDescending { it.id }.map(::giftJson))
    }

    fun giftJson(g: GiftRec): Map<String, Any?> {
        val item = CATALOG.getValue(g.code)
        val sender = users[g.senderId]
        return linkedMapOf(
            "id" to g.id, "gift_type" to g.code, "gift_name" to item.name, "gift_emoji" to item.emoji,
            "gift_price" to item.price, "created_at" to g.createdAt, "sender_username" to sender?.username,
            "sender_display_name" to sender?.displayName, "rarity" to g.rarity, "reroll_count" to g.rerollCount
        )
    }

    fun dispatch(endpoint: String, r: Req): Res {
        when (endpoint) {
            "check_availability.php" -> return checkAvailability(r)
            "register.php" -> return register(r)
            "verify_code.php" -> return verifyCode(r)
            "login.php" -> return login(r)
            "reset_password.php" -> return resetPassword(r)
        }
        if (endpoint !in AUTHORIZED) return Res(404, fail("Не найдено"))
        val me = r.callerId?.let { users[it] } ?: return Res(401, fail("Вы не авторизованы"))
        me.lastSeen = formatTime(now())
        return when (endpoint) {
            "profile.php" -> profile(me, r)
            "upload_photo.php" -> uploadPhoto(r)
            "chats.php" -> chatsEndpoint(me, r)
            "messages.php" -> messagesEndpoint(me, r)
            "chat_members.php" -> membersEndpoint(me, r)
            "search.php" -> search(me, r)
            "polls.php" -> polls(me, r)
            "bots.php" -> botsEndpoint(me, r)
            else -> zp(me, r)
        }
    }

    /** The maintenance (503) or ban (403) answer that chats.php and profile.php give on GET. */
    fun blocked(me: UserRec): Res? {
        maintenance?.let { return Res(503, linkedMapOf("success" to false, "maintenance" to true, "message" to it)) }
        me.banReason?.let { return Res(403, linkedMapOf("success" to false, "banned" to true, "message" to it)) }
        return null
    }

    private fun checkAvailability(r: Req): Res {
        r.body["username"].asStr()?.let {
            return if (it.isBlank() || nameTaken(it) != null) refuse("Этот никнейм уже занят") else ok()
        }
        r.body["email"].asStr()?.let {
            return if (it.isBlank() || emailOwner(it) != null) refuse("Эта почта уже зарегистрирована") else ok()
        }
        return refuse("Нет данных для проверки")
    }

    private fun register(r: Req): Res {
        val username = r.body["username"].asStr()?.trim()?.removePrefix("@").orEmpty()
        val password = r.body["password"].asStr().orEmpty()
        val email = r.body["email"].asStr()?.trim().orEmpty()
        if (username.isBlank() || password.isBlank() || !email.contains('@')) return refuse("Заполните все поля")
        if (nameTaken(username) != null) return refuse("Этот никнейм уже занят")
        if (emailOwner(email) != null) return refuse("Эта почта уже зарегистрирована")
        val u = addUser(username, password, r.body["display_name"].asStr()?.trim().orEmpty(), email)
        u.verified = false
        u.loginCode = mail(u.email, "Код подтверждения регистрации")
        return ok("verification_required" to true, "message" to "Код подтверждения отправлен на ${u.email}")
    }

    private fun verifyCode(r: Req): Res {
        val u = findUser(r.body["username"].asStr().orEmpty()) ?: return refuse("Пользователь не найден")
        val code = r.body["code"].asStr()?.trim()
        if (u.loginCode == null || code != u.loginCode) return refuse("Неверный код подтверждения")
        u.loginCode = null
        u.verified = true
        return ok("user" to userJson(u, u, withGifts = true))
    }

    private fun login(r: Req): Res {
        val u = findUser(r.body["username"].asStr().orEmpty())?.takeIf { it.password == r.body["password"].asStr() }
            ?: return refuse("Неверный никнейм или пароль")
        if (!u.verified) {
            u.loginCode = mail(u.email, "Код подтверждения почты")
            return Res(403, linkedMapOf("success" to false, "verification_required" to true, "username" to u.username,
                "message" to "Почта не подтверждена. Код отправлен повторно."))
        }
        if (u.twoFactor) {
            u.loginCode = mail(u.email, "Код входа")
            return ok("two_factor_required" to true, "message" to "Код отправлен на почту")
        }
        return ok("user" to userJson(u, u, withGifts = true))
    }

    private fun resetPassword(r: Req): Res {
        val u = emailOwner(r.body["email"].asStr().orEmpty())
        return when (r.body["action"].asStr()) {
            "request_reset" -> {
                if (u == null) return refuse("Пользователь с такой почтой не найден")
                u.resetCode = mail(u.email, "Сброс пароля")
                ok("message" to "Код отправлен на почту")
            }
            "confirm_reset" -> {
                val code = r.body["code"].asStr()?.trim()
                if (u?.resetCode == null || code != u.resetCode) return refuse("Неверный код сброса")
                val password = r.body["password"].asStr().orEmpty()
                if (password.isBlank()) return refuse("Введите новый пароль")
                u.password = password
                u.resetCode = null
                ok("message" to "Пароль изменён")
            }
            else -> refuse("Неизвестное действие")
        }
    }

    private fun profile(me: UserRec, r: Req): Res {
        if (r.method == "GET") {
            blocked(me)?.let { return it }
            val target = r.query["user_id"]?.toIntOrNull()?.let { users[it] ?: return refuse("Пользователь не найден") } ?: me
            return ok("user" to userJson(target, me, withGifts = true))
        }
        if (r.method != "POST") return Res(405, fail("Метод не поддерживается"))
        if (r.files.isNotEmpty()) {
            val part = r.file("avatar") ?: return refuse("Файл не получен")
            me.avatarUrl = saveUpload(part, r.base)
            return ok("user" to userJson(me, me, withGifts = true), "avatar_url" to me.avatarUrl)
        }
        val b = r.body
        val username = b["username"].asStr()?.trim()?.removePrefix("@")
        if (username != null) {
            if (username.isBlank()) return refuse("Никнейм не может быть пустым")
            val holder = nameTaken(username)
            if (holder != null && holder !== me) return refuse("Этот никнейм уже занят")
        }
        val email = b["email"].asStr()?.trim()?.takeIf { it.isNotEmpty() }
        if (email != null && emailOwner(email).let { it != null && it !== me }) return refuse("Эта почта уже используется")
        b["display_name"].asStr()?.trim()?.takeIf { it.isNotEmpty() }?.let { me.displayName = it }
        username?.let { me.username = it }
        if ("bio" in b) me.bio = b["bio"].asStr()
        if ("avatar_url" in b) me.avatarUrl = b["avatar_url"].asStr()?.takeIf { it.isNotBlank() }
        email?.let { me.email = it }
        b["two_factor_enabled"].asBool()?.let { me.twoFactor = it }
        b["hide_gifts"].asBool()?.let { me.hideGifts = it }
        if ("fcm_token" in b) me.fcmToken = b["fcm_token"].asStr()
        return ok("user" to userJson(me, me, withGifts = true))
    }

    private fun uploadPhoto(r: Req): Res {
        val part = r.file("photo") ?: return refuse("Файл не получен")
        return ok("photo_url" to saveUpload(part, r.base))
    }
}
