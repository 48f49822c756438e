// Stands in for the app's server (the PHP API in ApiService.kt), for tests and local runs:
// chats.php, messages.php, chat_members.php, search.php and polls.php.
package com.example.stub

/** Stores a message; a chat hidden by "delete for me" comes back for everyone. */
internal fun StubState.post(chat: ChatRec, sender: UserRec, text: String, replyTo: Int?): MessageRec {
    val msg = MessageRec(newId(), chat.id, sender.id, text, stamp(), replyTo)
    chat.messages += msg
    messages[msg.id] = msg
    chat.hiddenFor.clear()
    return msg
}

internal fun StubState.opponent(chat: ChatRec, me: UserRec): UserRec? =
    if (chat.type == "direct") chat.members.keys.firstOrNull { it != me.id }?.let { users[it] } else null

internal fun StubState.chatJson(chat: ChatRec, me: UserRec): Map<String, Any?> {
    val m = chat.members[me.id]
    val last = chat.messages.lastOrNull()
    val other = opponent(chat, me)
    return linkedMapOf(
        "id" to chat.id, "type" to chat.type, "username" to (other?.username ?: chat.username),
        "title" to (other?.displayName ?: chat.title), "description" to chat.description,
        "creator_id" to chat.creatorId, "members_count" to chat.members.size, "my_role" to m?.role,
        "last_message" to last?.let { encode(it.text) }, "last_message_sender" to last?.let { users[it.senderId]?.displayName },
        "last_message_time" to last?.createdAt, "avatar_url" to (if (chat.type == "direct") other?.avatarUrl else chat.avatarUrl),
        "opponent" to other?.let { userJson(it, me) }, "is_private" to chat.isPrivate, "can_send_photos" to m?.canSendPhotos,
        "is_pinned" to (me.id in chat.pinnedBy).bit, "signatures_enabled" to chat.signaturesEnabled,
        "is_member" to (m != null), "mute_until" to (m?.muteUntil ?: 0L)
    )
}

private fun StubState.messageJson(msg: MessageRec, me: UserRec): Map<String, Any?> {
    val sender = users[msg.senderId]
    val reply = msg.replyTo?.let { messages[it] }
    return linkedMapOf(
        "id" to msg.id, "chat_id" to msg.chatId, "sender_id" to msg.senderId, "message_text" to encode(msg.text),
        "created_at" to msg.createdAt, "sender_name" to sender?.displayName, "sender_username" to sender?.username,
        "sender_avatar" to sender?.avatarUrl, "is_system" to 0, "reply_to_message_id" to msg.replyTo,
        "reply_to_text" to reply?.let { encode(it.text) }, "reply_to_username" to reply?.let { users[it.senderId]?.username },
        "poll_votes" to if (msg.text.startsWith("POLL[")) pollVotes(msg) else null,
        "my_vote" to msg.votes[me.id], "is_pinned" to msg.pinned.bit
    )
}

private fun pollVotes(msg: MessageRec): Map<String, Int> =
    msg.votes.values.groupingBy { it.toString() }.eachCount().toSortedMap()

internal fun StubState.chatsEndpoint(me: UserRec, r: Req): Res {
    when (r.method) {
        "GET" -> {
            blocked(me)?.let { return it }
            val list = chats.values.filter { me.id in it.members && me.id !in it.hiddenFor }
                .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: "" }
            return ok("chats" to list.map { chatJson(it, me) })
        }
        "DELETE" -> {
            val chat = r.query["chat_id"]?.toIntOrNull()?.let { chats[it] } ?: return refuse("Чат не найден")
            if (chat.creatorId != me.id) return refuse("Удалить чат может только создатель")
            chats.remove(chat.id)
            chat.messages.forEach { messages.remove(it.id) }
            return ok("message" to "Чат удалён")
        }
        "POST" -> {}
        else -> return Res(405, fail("Метод не поддерживается"))
    }
    val b = r.body
    b["action"].asStr()?.let { action ->
        val chat = chats[b["chat_id"].asInt()]?.takeIf { me.id in it.members } ?: return refuse("Чат не найден")
        return when (action) {
            "pin" -> {
                if (b["pin"].asBool() == true) chat.pinnedBy += me.id else chat.pinnedBy -= me.id
                ok()
            }
            "delete_for_me" -> {
                chat.hiddenFor += me.id
                chat.pinnedBy -= me.id
                ok()
            }
            else -> refuse("Неизвестное действие")
        }
    }
    return when (val type = b["type"].asStr()) {
        "direct" -> {
            val target = users[b["target_user_id"].asInt()] ?: return refuse("Пользователь не найден")
            if (target.id == me.id) return refuse("Нельзя начать чат с самим собой")
            val chat = chats.values.firstOrNull { it.type == "direct" && me.id in it.members && target.id in it.members }
                ?: ChatRec(newId(), "direct", null, "", null, me.id).also {
                    it.members[me.id] = MemberRec(me.id, "member")
                    it.members[target.id] = MemberRec(target.id, "member")
                    it.isPrivate = 1
                    chats[it.id] = it
                }
            chat.hiddenFor -= me.id
            ok("chat_id" to chat.id)
        }
        "group", "channel" -> {
            val title = b["title"].asStr()?.trim().orEmpty()
            if (title.isEmpty()) return refuse("Введите название")
            val username = b["username"].asStr()?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
            if (username != null && nameTaken(username) != null) return refuse("Этот никнейм уже занят")
            val chat = ChatRec(newId(), type, username, title, b["description"].asStr()?.trim(), me.id)
            chat.members[me.id] = MemberRec(me.id, "creator")
            chats[chat.id] = chat
            ok("chat_id" to chat.id)
        }
        else -> refuse("Неизвестный тип чата")
    }
}

internal fun StubState.messagesEndpoint(me: UserRec, r: Req): Res {
    if (r.method == "GET") {
        val chat = r.query["chat_id"]?.toIntOrNull()?.let { chats[it] } ?: return refuse("Чат не найден")
        if (me.id !in chat.members) return refuse("Вы не участник этого чата")
        val after = r.query["after_id"]?.toIntOrNull() ?: 0
        val before = r.query["before_id"]?.toIntOrNull() ?: 0
        val limit = (r.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 500)
        val list = when {
            after > 0 -> chat.messages.filter { it.id > after }
            before > 0 -> chat.messages.filter { it.id < before }.takeLast(limit)
            else -> chat.messages.takeLast(limit)
        }
        return ok("messages" to list.map { messageJson(it, me) })
    }
    if (r.method != "POST") return Res(405, fail("Метод не поддерживается"))
    val b = r.body
    val chat = chats[b["chat_id"].asInt()] ?: return refuse("Чат не найден")
    val m = chat.members[me.id] ?: return refuse("Вы не участник этого чата")
    val staff = chat.type != "direct" && m.role in STAFF
    val action = b["action"].asStr() ?: return send(chat, m, me, b)
    val msg = chat.messages.firstOrNull { it.id == b["message_id"].asInt() } ?: return refuse("Сообщение не найдено")
    return when (action) {
        "delete" -> {
            if (msg.senderId != me.id && !staff) return refuse("Нельзя удалить чужое сообщение")
            chat.messages.remove(msg)
            messages.remove(msg.id)
            ok()
        }
        "pin", "unpin" -> {
            if (chat.type != "direct" && !staff) return refuse("Закреплять сообщения могут только администраторы")
            msg.pinned = action == "pin"
            ok()
        }
        else -> refuse("Неизвестное действие")
    }
}

private fun StubState.send(chat: ChatRec, m: MemberRec, me: UserRec, b: Map<String, Any?>): Res {
    val text = b["message_text"].asStr()?.takeIf { it.isNotBlank() } ?: return refuse("Сообщение пустое")
    if (chat.type == "channel" && m.role !in STAFF) return refuse("Писать в канал могут только администраторы")
    if (m.muteUntil == -1L) return refuse("Вы не можете писать в этот чат: ограничение навсегда")
    if (m.muteUntil > now()) return refuse("Вы не можете писать в этот чат до ${formatTime(m.muteUntil, "dd.MM.yyyy HH:mm")}")
    if (chat.type == "group" && m.role !in STAFF && m.canSendPhotos == 0 && text.contains("PHOTO_MSG[")) {
        return refuse("Вам запрещено отправлять фото в этот чат")
    }
    val replyTo = b["reply_to_message_id"].asInt()?.takeIf { messages[it]?.chatId == chat.id }
    val msg = post(chat, me, text, replyTo)
    botAnswer(chat, me, text)
    return ok("message_id" to msg.id)
}

/** In a direct chat with a bot, the bot answers by its settings. */
private fun StubState.botAnswer(chat: ChatRec, me: UserRec, text: String) {
    val other = opponent(chat, me) ?: return
    val bot = bots.values.firstOrNull { it.botUserId == other.id } ?: return
    val command = text.trim()
    val answer = bot.commands[command]
        ?: bot.callOwnerSuccess.takeIf { bot.callOwnerEnabled == 1 && bot.callOwnerCommand.isNotBlank() && command == bot.callOwnerCommand.trim() }
        ?: bot.defaultResponse.takeIf { it.isNotBlank() }
        ?: return
    if (answer.isNotBlank()) post(chat, other, answer, null)
}

internal fun StubState.membersEndpoint(me: UserRec, r: Req): Res {
    val chatId = (if (r.method == "GET" || r.method == "DELETE") r.query["chat_id"] else r.body["chat_id"]).asInt()
    val chat = chats[chatId] ?: return refuse("Чат не найден")
    val mine = chat.members[me.id]
    val isPublic = chat.type != "direct" && chat.isPrivate == 0
    val staff = mine != null && mine.role in STAFF && chat.type != "direct"
    /** Members can't act on the creator, editors can't act on editors. */
    fun canActOn(target: MemberRec) = staff && target.role != "creator" && !(mine!!.role == "editor" && target.role == "editor")

    when (r.method) {
        "GET" -> {
            if (mine == null && !isPublic) return refuse("Вы не участник этого чата")
            val order = listOf("creator", "editor", "member")
            return ok("members" to chat.members.values.sortedBy { order.indexOf(it.role) }.mapNotNull { mem ->
                val u = users[mem.userId] ?: return@mapNotNull null
                linkedMapOf(
                    "id" to u.id, "username" to u.username, "display_name" to u.displayName, "avatar_url" to u.avatarUrl,
                    "bio" to u.bio, "role" to mem.role, "can_send_photos" to mem.canSendPhotos, "mute_until" to mem.muteUntil
                )
            })
        }
        "DELETE" -> {
            if (mine == null) return refuse("Вы не участник этого чата")
            val target = chat.members[r.query["user_id"]?.toIntOrNull()] ?: return refuse("Пользователь не состоит в чате")
            if (chat.type == "direct") return refuse("Из личного чата нельзя выйти")
            if (target.userId == me.id) {
                if (target.role == "creator") return refuse("Создатель не может выйти: удалите чат")
            } else if (!canActOn(target)) return refuse("Недостаточно прав")
            chat.members.remove(target.userId)
            chat.pinnedBy -= target.userId
            return ok()
        }
        "PUT" -> {
            if (!staff) return refuse("Недостаточно прав")
            val b = r.body
            b["title"].asStr()?.trim()?.let { if (it.isEmpty()) return refuse("Введите название") else chat.title = it }
            if ("description" in b) chat.description = b["description"].asStr()
            b["is_private"].asInt()?.let { chat.isPrivate = if (it != 0) 1 else 0 }
            b["signatures_enabled"].asInt()?.let { chat.signaturesEnabled = if (it != 0) 1 else 0 }
            return ok()
        }
        "POST" -> {}
        else -> return Res(405, fail("Метод не поддерживается"))
    }
    if (r.files.isNotEmpty()) {
        if (!staff) return refuse("Недостаточно прав")
        val part = r.file("avatar") ?: return refuse("Файл не получен")
        chat.avatarUrl = saveUpload(part, r.base)
        return ok("avatar_url" to chat.avatarUrl)
    }
    val action = r.body["action"].asStr()
    if (action == "join") {
        if (mine != null) return refuse("Вы уже участник")
        if (!isPublic) return refuse("Это закрытый чат")
        chat.members[me.id] = MemberRec(me.id, "member")
        return ok()
    }
    if (mine == null) return refuse("Вы не участник этого чата")
    val user = findUser(r.body["username"].asStr().orEmpty()) ?: return refuse("Пользователь не найден")
    if (action == "add") {
        if (!staff) return refuse("Недостаточно прав")
        if (user.id in chat.members) return refuse("Пользователь уже в чате")
        chat.members[user.id] = MemberRec(user.id, "member")
        return ok()
    }
    val target = chat.members[user.id] ?: return refuse("Пользователь не состоит в чате")
    if (!canActOn(target)) return refuse("Недостаточно прав")
    when (action) {
        "make_editor", "remove_editor" -> {
            if (mine.role != "creator") return refuse("Только создатель назначает редакторов")
            target.role = if (action == "make_editor") "editor" else "member"
        }
        "mute" -> {
            if (chat.type != "group") return refuse("Ограничения доступны только в группах")
            target.muteUntil = r.body["mute_until"].asLong() ?: return refuse("Не указан срок")
        }
        "grant_photo" -> target.canSendPhotos = 1
        "revoke_photo" -> target.canSendPhotos = 0
        else -> return refuse("Неизвестное действие")
    }
    return ok()
}

internal fun StubState.search(me: UserRec, r: Req): Res {
    val q = r.query["q"].orEmpty().trim().removePrefix("@").lowercase()
    if (q.isEmpty()) return ok("users" to emptyList<Any>(), "chats" to emptyList<Any>())
    val users = users.values.filter {
        it.id != me.id && it.verified && (it.username.lowercase().contains(q) || it.displayName.lowercase().contains(q))
    }
    val found = chats.values.filter {
        it.type != "direct" && it.isPrivate == 0 &&
            (it.title.lowercase().contains(q) || it.username?.lowercase()?.contains(q) == true)
    }
    return ok("users" to users.map { userJson(it, me) }, "chats" to found.map { chatJson(it, me) })
}

internal fun StubState.polls(me: UserRec, r: Req): Res {
    val msg = messages[r.body["message_id"].asInt()]?.takeIf { it.text.startsWith("POLL[") } ?: return refuse("Опрос не найден")
    if (me.id !in chats[msg.chatId]!!.members) return refuse("Вы не участник этого чата")
    val option = r.body["option_index"].asInt()?.takeIf { it >= 0 } ?: return refuse("Неверный вариант")
    msg.votes[me.id] = option
    return ok("poll_votes" to pollVotes(msg), "my_vote" to option)
}
