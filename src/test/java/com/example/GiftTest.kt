/*
 * Robolectric UI tests that drive MainActivity against the in-process stub server that
 * StubServerRule starts. Each test first builds its scene on the server through stub.call or
 * stub.server and then recreates the activity, so the UI loads the new data. It then taps through
 * the gift screens and checks the outcome by reading the profiles back from the server. Rule order
 * 0 before 1 makes the server run and the stored API address point at it before MainActivity is
 * launched.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.ui.main.getRarityColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GiftTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so Bob is created on first use inside a test, after the rule's before() has started
     * the server.
     */
    private val bob by lazy { stub.server.createUser("bob", "secret1", "Bob", "bob@example.com") }

    /**
     * Gives the id of the direct chat the server opens or reuses; the !! fails the test if the
     * server refuses.
     */
    private fun direct(from: Int, to: Int) = stub.call { createChat(from, mapOf("type" to "direct", "target_user_id" to to)) }.chatId!!

    /**
     * Gifts as stored on the server, or an empty list when the profile has none.
     */
    private fun gifts(userId: Int) = stub.call { getProfile(userId) }.user!!.gifts.orEmpty()


    @Test
    fun sendGiftFromTheCatalogOnlyWithEnoughZenPoints() {
        val chat = direct(stub.userId, bob)
        stub.server.setZenPoints(stub.userId, 20f)
        // The activity was already showing old data, so a recreate makes it fetch the chat list
        // and the new balance.
        compose.activityRule.scenario.recreate()
        compose.waitForTag("chat_row_$chat")
        compose.onNodeWithTag("chat_row_$chat").performClick()
        compose.onNodeWithTag("gift_button").performClick()
        compose.waitForText("Роза")
        // The catalog composes only what is on screen, so it is scrolled until the heart item
        // exists.
        compose.onNodeWithTag("gift_catalog").performScrollToNode(hasText("Сердце"))

        compose.onNodeWithText("Роза").performClick()
        compose.waitForToast("Недостаточно zP")
        // With 20 zP the rose is refused, and the server must have no gift for Bob.
        assertTrue(gifts(bob).isEmpty())

        compose.onNodeWithText("Сердце").performClick()
        compose.waitForToast("Подарок успешно отправлен!")
        compose.waitForTagGone("gift_catalog")
        assertEquals(listOf("heart"), gifts(bob).map { it.giftType })
        // 20 zP before and 10 zP after sending the heart means the heart cost 10 zP here.
        assertEquals(10f, stub.call { getProfile(stub.userId) }.user!!.zenPoints)
    }

    @Test
    fun ownGiftGetsARarityIsRerolledKeptAndSold() {
        val chat = direct(bob, stub.userId)
        stub.call { zpAction(bob, mapOf("action" to "send_gift", "chat_id" to chat, "gift_code" to "rose")) }
        // single() fails unless the rose Bob sent is the user's only gift; the row's tag is built
        // from its id.
        val gift = "gift_${gifts(stub.userId).single().id}"
        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("tab_profile").performClick()
        compose.waitForTag(gift)

        // Opens the gift from the profile row, presses one action, waits for the answer dialog and
        // closes it with OK.
        fun step(button: String, message: String) {
            compose.onNodeWithTag("gifts_row").performScrollTo()
            compose.onNodeWithTag(gift).performClick()
            compose.onNodeWithTag(button).performScrollTo().performClick()
            compose.waitForText(message, substring = true)
            compose.onNodeWithText("OK").performClick()
        }
        step("gift_determine_button", "Редкость:")
        // The profile reloads after the answer; the row then shows the gift with its rarity.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithText("Редкость не определена", substring = true).fetchSemanticsNodes().isEmpty() }
        step("gift_reroll_button", "Новая редкость:")
        compose.waitForText("Баланс: 90.00 zP")
        step("gift_keep_button", "Подарок оставлен в профиле")
        compose.onNodeWithTag("gift_sell_button").performScrollTo().performClick()
        compose.waitForToast("Подарок продан")
        compose.waitForTagGone(gift)
        // The balance goes from 90.00 zP after the kept reroll to 102.50 zP, so the sale credited
        // 12.50 zP.
        compose.waitForText("Баланс: 102.50 zP")
        assertTrue(gifts(stub.userId).isEmpty())

        // Each rarity has its own border colour, and a gift without one a neutral colour.
        assertEquals(5, listOf("common", "rare", "epic", "legendary", null).map(::getRarityColor).toSet().size)
    }
}
