// Stands in for the app's server (the PHP API in ApiService.kt), for tests and local runs:
// zp.php (games, gifts, zen points) and bots.php.
package com.example.stub

internal class CatalogItem(val code: String, val name: String, val emoji: String, val price: Float, val limit: Int = 0, val userLimit: Int = 0)

internal val CATALOG = listOf(
    CatalogItem("heart", "Сердце", "❤️", 10f),
    CatalogItem("rose", "Роза", "🌹", 25f),
    CatalogItem("beach", "Пляж", "🏖️", 30f, limit = 50, userLimit = 3),
    CatalogItem("ghost", "Призрак", "👻", 50f, limit = 20, userLimit = 2),
    CatalogItem("starfall", "Звездопад", "🌠", 100f, limit = 10, userLimit = 1)
).associateBy { it.code }

private val WHEEL_VALUES = listOf(1f, 5f, 10f, 25f, 50f, 100f)
private val RARITIES = listOf("common", "rare", "epic", "legendary")
private const val HOUR = 3_600_000L
private const val REROLL_PRICE = 10f

private fun StubState.secondsLeft(readyAt: Long) = maxOf(0L, (readyAt - now() + 999) / 1000).toInt()

private fun duration(seconds: Int): String =
    if (seconds >= 3600) "${seconds / 3600} ч ${seconds % 3600 / 60} мин" else "${seconds / 60} мин ${seconds % 60} сек"

private fun cooling(seconds: Int, what: String, vararg fields: Pair<String, Any?>) = Res(200, linkedMapOf<String, Any?>(
    "success" to false, "cooldown_active" to true, "message" to "$what через ${duration(seconds)}"
).apply { putAll(fields) })

/** Spent attempts come back once their cooldown has passed. */
private fun StubState.refreshGames(u: UserRec) {
    if (u.evenOddLeft == 0 && now() >= u.evenOddReadyAt) u.evenOddLeft = EVEN_ODD_ATTEMPTS
    if (u.fastMathLeft == 0 && now() >= u.fastMathReadyAt) u.fastMathLeft = FAST_MATH_QUESTIONS
}

internal fun StubState.zp(me: UserRec, r: Req): Res {
    val b = r.body
    refreshGames(me)
    fun ownGift() = gifts[b["gift_id"].asInt()]?.takeIf { it.ownerId == me.id }
    return when (b["action"].asStr()) {
        "games_status" -> ok(
            "zen_points" to me.zenPoints, "wheel_cooldown" to secondsLeft(me.wheelReadyAt),
            "even_odd_left" to me.evenOddLeft, "even_odd_cooldown" to secondsLeft(me.evenOddReadyAt),
            "fast_math_left" to me.fastMathLeft, "fast_math_cooldown" to secondsLeft(me.fastMathReadyAt)
        )
        "wheel_spin" -> {
            secondsLeft(me.wheelReadyAt).takeIf { it > 0 }?.let { return cooling(it, "Колесо будет доступно", "wheel_cooldown" to it) }
            val sector = rnd(WHEEL_VALUES.size)
            me.zenPoints += WHEEL_VALUES[sector]
            me.wheelReadyAt = now() + 4 * HOUR
            ok("sector_index" to sector, "win_value" to WHEEL_VALUES[sector], "zen_points" to me.zenPoints,
                "wheel_cooldown" to secondsLeft(me.wheelReadyAt))
        }
        "even_odd_play" -> {
            val choice = b["choice"].asStr()
            if (choice != "even" && choice != "odd") return refuse("Выберите чёт или нечёт")
            if (me.evenOddLeft == 0) secondsLeft(me.evenOddReadyAt).let {
                return cooling(it, "Игра будет доступна", "even_odd_left" to 0, "even_odd_cooldown" to it)
            }
            val dice = rnd(6) + 1
            val won = (dice % 2 == 0) == (choice == "even")
            val earned = if (won) 5f else 0f
            me.zenPoints += earned
            if (--me.evenOddLeft == 0) me.evenOddReadyAt = now() + HOUR
            ok("dice" to dice, "won" to won, "earned" to earned, "zen_points" to me.zenPoints,
                "even_odd_left" to me.evenOddLeft, "even_odd_cooldown" to secondsLeft(me.evenOddReadyAt))
        }
        "fast_math_play" -> {
            if (me.fastMathLeft == 0) secondsLeft(me.fastMathReadyAt).let {
                return cooling(it, "Игра будет доступна", "fast_math_left" to 0, "fast_math_cooldown" to it)
            }
            val earned = if (b["is_correct"].asBool() == true) 10f else 1f
            me.zenPoints += earned
            if (--me.fastMathLeft == 0) me.fastMathReadyAt = now() + HOUR
            ok("earned" to earned, "zen_points" to me.zenPoints,
                "fast_math_left" to me.fastMathLeft, "fast_math_cooldown" to secondsLeft(me.fastMathReadyAt))
        }
        "gifts_catalog" -> {
            // Stocks of the limited gifts, also as flat "<code>_left" / "<code>_sent_by_me" fields.
            val stocks = CATALOG.values.filter { it.limit > 0 }.associate {
                it.code to linkedMapOf("left" to it.limit - (giftsSent[it.code] ?: 0), "sent_by_me" to (giftsSent["${me.id}:${it.code}"] ?: 0))
            }
            ok("zen_points" to me.zenPoints, "gifts_catalog" to CATALOG.values.map {
                linkedMapOf("gift_code" to it.code, "name" to it.name, "emoji" to it.emoji, "price" to it.price,
                    "is_limited" to (it.limit > 0).bit, "limit_count" to it.limit, "user_limit" to it.userLimit)
            }, "stocks" to stocks, *stocks.flatMap { (code, s) -> s.map { (k, v) -> "${code}_$k" to v } }.toTypedArray())
        }
        "send_gift" -> sendGift(me, b)
        "determine_gift_rarity" -> {
            val gift = ownGift() ?: return refuse("Подарок не найден")
            if (gift.rarity != null) return refuse("Редкость уже определена")
            gift.rarity = RARITIES[rnd(RARITIES.size)]
            ok("message" to "Редкость: ${gift.rarity}", "status" to gift.status)
        }
        "reroll_gift_rarity" -> {
            val gift = ownGift() ?: return refuse("Подарок не найден")
            if (gift.rarity == null) return refuse("Сначала определите редкость")
            if (me.zenPoints < REROLL_PRICE) return refuse("Недостаточно zP")
            me.zenPoints -= REROLL_PRICE
            gift.rarity = RARITIES[rnd(RARITIES.size)]
            gift.rerollCount++
            ok("message" to "Новая редкость: ${gift.rarity}", "zen_points" to me.zenPoints)
        }
        "choose_gift_status" -> {
            val gift = ownGift() ?: return refuse("Подарок не найден")
            when (b["choice"].asStr()) {
                "keep" -> {
                    gift.status = "kept"
                    ok("status" to "kept", "message" to "Подарок оставлен в профиле")
                }
                "sell" -> {
                    val cashback = CATALOG.getValue(gift.code).price / 2
                    gifts.remove(gift.id)
                    me.zenPoints += cashback
                    ok("status" to "sold", "cashback" to cashback, "zen_points" to me.zenPoints,
                        "message" to "Подарок продан: +$cashback zP")
                }
                else -> refuse("Неизвестный выбор")
            }
        }
        else -> refuse("Неизвестное действие")
    }
}

private fun StubState.sendGift(me: UserRec, b: Map<String, Any?>): Res {
    val item = CATALOG[b["gift_code"].asStr()] ?: return refuse("Подарок не найден")
    val chat = chats[b["chat_id"].asInt()]?.takeIf { it.type == "direct" && me.id in it.members }
        ?: return refuse("Подарок можно отправить только в личном чате")
    val recipient = opponent(chat, me) ?: return refuse("Получатель не найден")
    if (me.zenPoints < item.price) return refuse("Недостаточно zP")
    if (item.limit > 0) {
        if ((giftsSent[item.code] ?: 0) >= item.limit) return refuse("Этот подарок закончился")
        if ((giftsSent["${me.id}:${item.code}"] ?: 0) >= item.userLimit) return refuse("Вы уже отправили максимум таких подарков")
        giftsSent.merge(item.code, 1, Int::plus)
        giftsSent.merge("${me.id}:${item.code}", 1, Int::plus)
    }
    me.zenPoints -= item.price
    val gift = GiftRec(newId(), recipient.id, item.code, me.id, stamp())
    gifts[gift.id] = gift
    post(chat, me, "GIFT_MSG[${item.emoji} ${item.name}]", null)
    return ok("zen_points" to me.zenPoints, "gift_id" to gift.id, "message" to "Подарок отправлен!")
}

private fun StubState.botJson(bot: BotRec): Map<String, Any?> {
    val u = user(bot.botUserId)
    return linkedMapOf(
        "id" to bot.id, "owner_id" to bot.ownerId, "bot_user_id" to bot.botUserId, "default_response" to bot.defaultResponse,
        "bot_username" to u.username, "bot_display_name" to u.displayName, "bot_avatar_url" to u.avatarUrl,
        "config" to linkedMapOf(
            "commands" to bot.commands, "call_owner_enabled" to bot.callOwnerEnabled, "call_owner_command" to bot.callOwnerCommand,
            "call_owner_prompt" to bot.callOwnerPrompt, "call_owner_success" to bot.callOwnerSuccess
        ),
        "is_ai" to bot.isAi, "ai_type" to bot.aiType, "ai_custom_url" to bot.aiCustomUrl, "ai_custom_key" to bot.aiCustomKey,
        "ai_custom_model" to bot.aiCustomModel, "ai_system_instructions" to bot.aiSystemInstructions,
        "ai_token_limit" to bot.aiTokenLimit, "ai_rate_limit" to bot.aiRateLimit
    )
}

/** The AI fields that both create and update send. */
private fun BotRec.applyAi(b: Map<String, Any?>) {
    b["is_ai"].asInt()?.let { isAi = if (it != 0) 1 else 0 }
    b["ai_type"].asStr()?.let { aiType = it }
    b["ai_custom_url"].asStr()?.let { aiCustomUrl = it }
    b["ai_custom_key"].asStr()?.let { aiCustomKey = it }
    b["ai_custom_model"].asStr()?.let { aiCustomModel = it }
    b["ai_system_instructions"].asStr()?.let { aiSystemInstructions = it }
    b["ai_token_limit"].asInt()?.let { aiTokenLimit = it }
    b["ai_rate_limit"].asInt()?.let { aiRateLimit = it }
}

internal fun StubState.botsEndpoint(me: UserRec, r: Req): Res {
    if (r.method == "GET") {
        return ok("bots" to bots.values.filter { it.ownerId == me.id }.map { botJson(it) },
            "bot_creation_banned" to me.botCreationBanned.bit)
    }
    if (r.method != "POST") return Res(405, fail("Метод не поддерживается"))
    val b = r.body
    fun ownBot() = bots.values.firstOrNull { it.botUserId == b["bot_user_id"].asInt() && it.ownerId == me.id }
    if (r.files.isNotEmpty() || b["action"] == null) {
        val bot = ownBot() ?: return refuse("Бот не найден")
        val part = r.file("avatar") ?: return refuse("Файл не получен")
        val u = user(bot.botUserId)
        u.avatarUrl = saveUpload(part, r.base)
        return ok("avatar_url" to u.avatarUrl)
    }
    when (b["action"].asStr()) {
        "create" -> {
            if (me.botCreationBanned) return refuse("Вам запрещено создавать ботов")
            val username = b["username"].asStr()?.trim()?.removePrefix("@").orEmpty()
            if (username.isEmpty()) return refuse("Введите никнейм бота")
            if (nameTaken(username) != null) return refuse("Этот никнейм уже занят")
            val u = addUser(username, java.util.UUID.randomUUID().toString(), b["display_name"].asStr()?.trim().orEmpty(), "")
            val bot = BotRec(newId(), me.id, u.id).apply { applyAi(b) }
            bots[bot.id] = bot
            return ok("message" to "Бот @${u.username} создан!")
        }
        "update" -> {
            val bot = ownBot() ?: return refuse("Бот не найден")
            b["default_response"].asStr()?.let { bot.defaultResponse = it }
            (b["config"] as? Map<*, *>)?.let { c ->
                (c["commands"] as? Map<*, *>)?.let { cmds ->
                    bot.commands = LinkedHashMap(cmds.entries.associate { it.key.toString() to it.value.asStr().orEmpty() })
                }
                c["call_owner_enabled"].asInt()?.let { bot.callOwnerEnabled = if (it != 0) 1 else 0 }
                c["call_owner_command"].asStr()?.let { bot.callOwnerCommand = it }
                c["call_owner_prompt"].asStr()?.let { bot.callOwnerPrompt = it }
                c["call_owner_success"].asStr()?.let { bot.callOwnerSuccess = it }
            }
            bot.applyAi(b)
            return ok("message" to "Настройки сохранены")
        }
        else -> return refuse("Неизвестное действие")
    }
}
