/*
 * Exercises the games tab: the prize wheel, the even/odd dice, and the timed sum quiz, checking
 * the balance and cooldowns against the stub server. openGames sets a balance of 3 zP on the
 * server before the tab opens, and every balance check is derived from that figure. Texts are read
 * straight from semantics and parsed for prizes, dice values, sums and countdowns. Timing is
 * driven by the compose main clock rather than real time.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.ApiClient
import com.example.ui.main.WHEEL_COLORS
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openGames() {
        // The balance is set before the tab is opened, so the tab loads 3.00 zP; both sides format
        // with the default locale, so the separator agrees.
        stub.server.setZenPoints(stub.userId, 3f)
        compose.onNodeWithTag("tab_games").performClick()
        compose.waitForText("Баланс: ${"%.2f".format(3f)} zP")
    }

    /**
     * The games tab scrolls, so each control is brought into view before the click.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * Reads the H:MM:SS after the word before the time and turns it into seconds, e.g. 3:59:57
     * becomes 3·3600 + 59·60 + 57 = 14397.
     */
    private fun seconds(cooldown: String) = cooldown.substringAfter("через ").split(":").map { it.toInt() }
        .let { (h, m, s) -> h * 3600 + m * 60 + s }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spinLandsTheWonSectorAtThePointerAndStartsTheCooldown() {
        openGames()
        click("wheel_spin_button")
        compose.waitForTag("wheel_message")
        // The prize is read from the message; the regex accepts a dot or a comma as decimal
        // separator.
        val won = Regex("""\+(\d+)[.,]00 zP""").find(text("wheel_message"))!!.groupValues[1].toInt()
        compose.onNodeWithTag("games_balance").assertTextEquals("Баланс: ${"%.2f".format(3f + won)} zP")
        // On both sides of the pointer, 25° off, the drawn wheel shows the won sector: its centre is at the pointer.
        val sector = WHEEL_COLORS[listOf(1, 5, 10, 25, 50, 100).indexOf(won)].toArgb()
        val wheel = compose.onNodeWithTag("wheel").performScrollTo().fetchSemanticsNode().boundsInWindow
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        for (side in listOf(-25.0, 25.0)) {
            // The points lie at 80% of the radius, with angles measured clockwise from straight
            // up. For a 300 px wide wheel, r is 120, and at 25° a point lies 50.7 px right of
            // centre and 108.8 px above it.
            val r = wheel.width / 2 * 0.8
            val a = Math.toRadians(side)
            assertEquals(sector, shot.getPixel((wheel.center.x + r * sin(a)).toInt(), (wheel.center.y - r * cos(a)).toInt()))
        }
        compose.onNodeWithTag("wheel_spin_button").assertIsNotEnabled()
        // The server's 4 h cooldown shows as H:MM:SS and counts down each second while the tab is open.
        val before = seconds(text("wheel_cooldown"))
        // Four hours is 14400 s; the check allows 10 s for the time that passed before reading.
        assertTrue("$before", before in 14_390..14_400)
        compose.mainClock.advanceTimeBy(3_000)
        // Advancing the test clock by 3 s must lower the countdown by exactly 3.
        assertEquals(before - 3, seconds(text("wheel_cooldown")))
    }

    @Test
    fun spinRefusedOnCooldownShowsTheServersMessage() {
        openGames()
        // Another device spins first, so this screen still thinks the wheel is ready.
        runBlocking { ApiClient.getService(stub.url).zpAction(stub.userId, mapOf("action" to "wheel_spin")) }
        click("wheel_spin_button")
        compose.waitForText("Колесо будет доступно через", substring = true)
        // The refused spin leaves the balance at 3.00.
        compose.onNodeWithTag("games_balance").assertTextEquals("Баланс: ${"%.2f".format(3f)} zP")
    }

    @Test
    fun evenOddThrowsUntilTheAttemptsRunOutThenCoolsDown() {
        openGames()
        var balance = 3f
        // Five throws, with the remaining attempts shown as 4 down to 0 after each one.
        for (left in 4 downTo 0) {
            click("even_button")
            compose.waitForText("Осталось попыток: $left")
            compose.waitForTag("dice_message")
            val message = text("dice_message")
            val dice = Regex("""Выпало (\d)""").find(message)!!.groupValues[1].toInt()
            // The face glyph is picked by the die value, so value 1 maps to the first glyph.
            assertEquals("⚀⚁⚂⚃⚄⚅"[dice - 1].toString(), text("dice_face"))
            assertEquals(dice % 2 == 0, "угадали!" in message)
            // Betting on even wins 5 zP on an even throw, and the expected balance follows along.
            if (dice % 2 == 0) balance += 5f
            compose.onNodeWithTag("games_balance").assertTextEquals("Баланс: ${"%.2f".format(balance)} zP")
        }
        compose.onNodeWithTag("odd_button").assertIsNotEnabled()
        // Once the attempts are used up, a one-hour cooldown (3600 s) starts, with 10 s of slack.
        assertTrue(seconds(text("even_odd_cooldown")) in 3_590..3_600)
    }

    @Test
    fun rightAnswerEarnsTenAndATimedOutRoundIsSentOnceAsWrong() {
        openGames()
        click("math_start_button")
        compose.onNodeWithTag("math_answer_field").performScrollTo().performTextInput("${sum()}")
        click("math_submit_button")
        compose.waitForText("🎉 Правильно! +10.00 zP")
        // A right answer uses one of the questions, leaving 9.
        compose.onNodeWithTag("fast_math_left").assertTextEquals("Осталось вопросов: 9")

        click("math_start_button")
        val answer = sum()
        // Moving the clock 11 s ahead runs past the round's limit without any answer being
        // submitted.
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForText("Время вышло", substring = true)
        compose.onNodeWithTag("math_message").assertTextEquals("⌛ Время вышло! Получено +1.00 zP (Ответ был: $answer)")
        // One more question is used up, so the timed-out round was counted only once.
        compose.onNodeWithTag("fast_math_left").assertTextEquals("Осталось вопросов: 8")
        // 3 to start, plus 10 for the right answer and 1 for the timed-out round, gives 14.00.
        compose.onNodeWithTag("games_balance").assertTextEquals("Баланс: ${"%.2f".format(14f)} zP")
    }

    /**
     * Parses the two numbers of the shown "a + b" question and adds them.
     */
    private fun sum() = Regex("""(\d+) \+ (\d+)""").find(text("math_question"))!!.destructured.let { (a, b) -> a.toInt() + b.toInt() }
}
