/*
 * Tests the two notification paths, NotificationWorker polling and ZenFirebaseMessagingService
 * pushes, against a signed-in stub server. Notifications are read back from the shadow
 * NotificationManager. Separate tests cover tapping a push, the settings switch that silences both
 * paths, and token upload. The compose rule is empty because activities are launched only in the
 * tests that need them, through ActivityScenario.
 */
package com.example

import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.data.ActiveChatTracker
import com.example.data.NotificationWorker
import com.example.data.ZenFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Both are getters, so each use reads the notifications posted up to that moment.
     */
    private val manager get() = shadowOf(stub.context.getSystemService(NotificationManager::class.java))
    private val notifications get() = manager.allNotifications

    /**
     * Creates a group chat owned by the signed-in user and returns its id. The username is the
     * lowercased title, and !! fails the test if no id comes back.
     */
    private fun team(title: String = "Team"): Int = stub.call {
        createChat(stub.userId, mapOf("type" to "group", "title" to title, "username" to title.lowercase(), "description" to ""))
    }.chatId!!

    /**
     * Builds the push from a data bundle holding chat_id, title and body, and calls
     * onMessageReceived directly, as the messaging service would.
     */
    private fun push(service: ZenFirebaseMessagingService, chatId: Int, body: String) = service.onMessageReceived(RemoteMessage(Bundle().apply {
        putString("chat_id", chatId.toString()); putString("title", "Bob"); putString("body", body)
    }))

    /**
     * doWork is a suspend function, so runBlocking runs it to completion on the test thread.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<NotificationWorker>(stub.context).build().doWork()
    }

    @Test
    fun workerNotifiesNewMessagesFromOthersOnly() {
        val bob = stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
        val chat = team()
        stub.call { manageMember(stub.userId, mapOf("chat_id" to chat, "action" to "add", "username" to "bob")) }
        stub.server.sendAs(bob, chat, "first")
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(notifications.isEmpty())

        Thread.sleep(5)
        stub.server.sendAs(stub.userId, chat, "my own")
        runWorker()
        assertTrue(notifications.isEmpty())

        Thread.sleep(5)
        // The body carries a reply tag. The notification must show only "hello", titled with
        // sender and chat as "Bob @ Team".
        stub.server.sendAs(bob, chat, "⚡REPLY_TO[id:1,author:Alice,text:my own]⚡ hello")
        runWorker()
        val posted = notifications.single()
        assertEquals("zen_messages_channel", posted.channelId)
        assertEquals("Bob @ Team", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("hello", posted.extras.getString(NotificationCompat.EXTRA_TEXT))

        // A chat first seen with our own message as its last notifies the next reply.
        val duo = team("Duo")
        stub.call { manageMember(stub.userId, mapOf("chat_id" to duo, "action" to "add", "username" to "bob")) }
        stub.server.sendAs(stub.userId, duo, "anyone here?")
        runWorker()
        Thread.sleep(5)
        stub.server.sendAs(bob, duo, "yes")
        runWorker()
        assertEquals("yes", manager.getNotification(duo)?.extras?.getString(NotificationCompat.EXTRA_TEXT))

        // With the server stopped, the worker still has to report success.
        stub.server.stop()
        assertEquals(ListenableWorker.Result.success(), runWorker())
    }

    @Test
    fun pushShownUnlessItsChatIsOpenWithTagsCleaned() {
        val service = Robolectric.buildService(ZenFirebaseMessagingService::class.java).create().get()
        // The tracked open chat is 7, the same as the push's chat, so nothing must be shown. It is
        // reset to null so the later pushes are not suppressed.
        ActiveChatTracker.currentChatId = 7
        push(service, 7, "hidden")
        assertTrue(notifications.isEmpty())
        ActiveChatTracker.currentChatId = null

        // Each raw body maps to the text its notification must show. Photo and gift tags become
        // fixed labels, reply and forward tags are dropped, and the unclosed tag is left as it is.
        val cases = mapOf(
            "PHOTO_MSG[http://x/p.jpg]" to "📷 Фотография",
            "GIFT_MSG[🌹 Роза]" to "🎁 Подарок",
            "REPLY_TO[id:3,author:A,text:q] answer" to "answer",
            "⚡REPLY_TO[id:3,author:A,text:q]⚡ PHOTO_MSG[http://x/p.jpg]" to "📷 Фотография",
            "FORWARDED_FROM[author:Ann]forwarded" to "forwarded",
            "⚡FORWARDED_FROM[author:Ann]⚡PHOTO_MSG[http://x/p.jpg]" to "📷 Фотография",
            "REPLY_TO[unclosed" to "REPLY_TO[unclosed"
        )
        // Each body goes to its own chat, 100 + index, and is read back by notification id 100 +
        // index. So the first case is chat 100 and notification 100, which checks that the
        // notification id equals the chat id.
        cases.keys.forEachIndexed { index, body -> push(service, 100 + index, body) }
        assertEquals(cases.values.toList(), cases.values.indices.map {
            manager.getNotification(100 + it).extras.getString(NotificationCompat.EXTRA_TEXT)
        })
        // Push notifications must use a channel of their own, distinct from the worker's
        // "zen_messages_channel".
        assertTrue(notifications.all { it.channelId == "zen_fcm_messages_channel" })
    }

    @Test
    fun tappedPushOpensItsChat() {
        val chat = team()
        push(Robolectric.buildService(ZenFirebaseMessagingService::class.java).create().get(), chat, "hi")
        // The content intent saved in the notification's PendingIntent launches MainActivity,
        // which must open straight into that chat's conversation.
        ActivityScenario.launch<MainActivity>(shadowOf(notifications.single().contentIntent).savedIntent).use {
            compose.waitForTag("messages_list")
            compose.onNode(hasTestTag("conversation_title") and hasText("Team")).assertExists()
        }
    }

    @Test
    fun notificationsSwitchedOffInSettingsPostNothing() {
        // The switch is tapped once in settings before the messages exist. The test expects that
        // this turns notifications off, after which neither the worker nor a push may post.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("tab_settings").performClick()
            compose.onNodeWithTag("notifications_switch").performScrollTo().performClick()
        }
        val bob = stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
        val chat = team()
        stub.call { manageMember(stub.userId, mapOf("chat_id" to chat, "action" to "add", "username" to "bob")) }
        stub.server.sendAs(bob, chat, "first")
        runWorker()
        Thread.sleep(5)
        stub.server.sendAs(bob, chat, "second")
        runWorker()
        push(Robolectric.buildService(ZenFirebaseMessagingService::class.java).create().get(), chat, "pushed")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenIsStoredAndUploaded() {
        // The controller is kept so the service can be destroyed right after onNewToken, as the
        // comment below explains.
        val service = Robolectric.buildService(ZenFirebaseMessagingService::class.java).create()
        // The platform may stop the service as soon as onNewToken returns.
        service.get().onNewToken("token-1")
        service.destroy()
        assertEquals("token-1", stub.prefs.getFcmToken())
        // The upload may finish after destroy, so the server is polled every 20 ms until the token
        // appears or WAIT_MS passes.
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (stub.server.fcmToken(stub.userId) != "token-1" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("token-1", stub.server.fcmToken(stub.userId))
    }
}
