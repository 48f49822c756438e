/*
 * Drives MainActivity's sign-in flows under Robolectric against a stub server that each test fills
 * with users. The stub rule is applied before the compose rule, so its server and prefs are in
 * place when the activity launches. The private helpers type into tagged fields and press login.
 * The tests then cover the first-start permission prompt and crash log, sign-in with a typed
 * server address and sign-out, wrong passwords, two-factor and unverified accounts, four-step
 * registration, and password reset.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Order 0 makes this the outer rule, set up before the activity starts. It is built with
     * signedIn = false, so the app opens on the login screen.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule(signedIn = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * performTextReplacement replaces whatever the field holds. This lets the same field be
     * refilled after a failed attempt without clearing it first.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    private fun login(username: String, password: String) {
        type("username_field", username)
        type("password_field", password)
        compose.onNodeWithTag("login_button").performClick()
    }

    // From the e-mail code screen: the mailed code, then "enter the app" on the welcome step.
    private fun enterWithMailedCode(email: String) {
        // lastCode gives the code the stub last issued for that address. The !! fails the test if
        // none was issued.
        type("code_field", stub.server.lastCode(email)!!)
        compose.onNodeWithTag("verify_button").performClick()
        compose.waitForTag("enter_app_button")
        compose.onNodeWithTag("enter_app_button").performClick()
        compose.waitForTag("tab_chats")
    }

    @Test
    fun startShowsLoginAsksForNotificationsAndKeepsCrashLog() {
        // A fresh install must show the login screen, ask only for POST_NOTIFICATIONS, and after
        // the grant leave exactly one unique work entry under that name.
        compose.onNodeWithText("Вход").assertExists()
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The shadow grant alone does not call back into the activity, so the result is delivered
        // by calling onRequestPermissionsResult directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("zen_notification_work").get()
        assertEquals(1, work.size)

        // Calling the installed default handler directly stands in for a real crash. The stored
        // log line must name the exception class and its message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(stub.prefs.getCrashLogs().single().contains("IllegalStateException: boom"))
    }

    @Test
    fun signInWithTypedServerUrlAndSignOut() {
        // A saved address other than the stub's is set, and the activity is recreated so it reads
        // it. Reaching the chats then proves the typed stub.url was used and saved.
        stub.prefs.setApiUrl("http://localhost:1/")
        compose.activityRule.scenario.recreate()
        stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
        type("server_url_field", stub.url)
        val logged = mutableListOf<String>()
        // Records everything the OkHttp logger publishes during sign-in. publish is synchronized
        // because network threads may log while the test thread reads the list.
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(logged) { logged.add(record.message) } }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        login("@bob", "pw12345")
        compose.waitForTag("tab_chats")
        // The handler is removed before the checks, so later requests cannot change what is
        // asserted.
        okHttpLog.removeHandler(handler)
        assertEquals(stub.url, stub.prefs.getApiUrl())
        assertEquals("bob", stub.prefs.getUser()!!.username)
        // Requests are logged, their bodies with the password are not.
        synchronized(logged) { assertTrue(logged.any { "login.php" in it } && logged.none { "pw12345" in it }) }

        compose.onNodeWithTag("tab_settings").performClick()
        // The logout button sits at the bottom of the scrolling settings column, so it is scrolled
        // into view before the click.
        compose.onNodeWithTag("logout_button").performScrollTo().performClick()
        compose.waitForTag("login_button")
        // After logout the stored user id must read back as 0.
        assertEquals(0, stub.prefs.getUserId())
    }

    @Test
    fun signInErrorsTwoFactorAndUnverifiedAccount() {
        stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
        // A wrong password must show the error text and leave the user on the login screen.
        login("bob", "wrong")
        compose.waitForText("Неверный никнейм или пароль")

        stub.server.createUser("carol", "pw12345", "Carol", "carol@example.com", twoFactor = true)
        login("carol", "pw12345")
        compose.waitForTag("code_field")
        // The wrong code is chosen to differ from the real one: "000000" is used unless the stub
        // issued "000000", in which case "111111" is used.
        type("code_field", "000000".takeIf { it != stub.server.lastCode("carol@example.com") } ?: "111111")
        compose.onNodeWithTag("verify_button").performClick()
        compose.waitForText("Неверный", substring = true)
        type("code_field", stub.server.lastCode("carol@example.com")!!)
        compose.onNodeWithTag("verify_button").performClick()
        compose.waitForTag("tab_chats")
        assertEquals("carol", stub.prefs.getUser()!!.username)
    }

    @Test
    fun unverifiedAccountEntersWithMailedCode() {
        // With verified = false, the correct password leads to the e-mail code step instead of the
        // chats.
        stub.server.createUser("dave", "pw12345", "Dave", "dave@example.com", verified = false)
        login("dave", "pw12345")
        compose.waitForText("Почта не подтверждена", substring = true)
        enterWithMailedCode("dave@example.com")
        assertEquals("dave", stub.prefs.getUser()!!.username)
    }

    @Test
    fun registerInFourSteps() {
        stub.server.createUser("taken", "pw12345", "Taken", "taken@example.com")
        compose.onNodeWithTag("to_register").performClick()
        type("username_field", "taken")
        compose.onNodeWithTag("next_button").performClick()
        compose.waitForTag("auth_error")
        compose.onNodeWithText("Регистрация: шаг 1 из 4").assertExists()

        type("username_field", "erin")
        compose.onNodeWithTag("next_button").performClick()
        compose.waitForTag("email_field")
        type("email_field", "taken@example.com")
        compose.onNodeWithTag("next_button").performClick()
        compose.waitForTag("auth_error")
        compose.onNodeWithText("Регистрация: шаг 2 из 4").assertExists()

        type("email_field", "erin@example.com")
        compose.onNodeWithTag("next_button").performClick()
        compose.waitForTag("display_name_field")
        type("display_name_field", "Erin")
        type("password_field", "pw12345")
        compose.onNodeWithTag("register_button").performClick()
        compose.waitForTag("code_field")
        enterWithMailedCode("erin@example.com")
        assertEquals("erin", stub.prefs.getUser()!!.username)
    }

    @Test
    fun resetForgottenPassword() {
        stub.server.createUser("bob", "old12345", "Bob", "bob@example.com")
        compose.onNodeWithTag("to_recovery").performClick()
        type("email_field", "bob@example.com")
        compose.onNodeWithTag("send_reset_button").performClick()
        compose.waitForTag("recovery_code_field")
        // This uses the same trick as the two-factor test, so the first confirmation is guaranteed
        // to fail and show auth_error.
        type("recovery_code_field", "999999".takeIf { it != stub.server.lastCode("bob@example.com") } ?: "888888")
        type("password_field", "new12345")
        compose.onNodeWithTag("confirm_reset_button").performClick()
        compose.waitForTag("auth_error")

        type("recovery_code_field", stub.server.lastCode("bob@example.com")!!)
        compose.onNodeWithTag("confirm_reset_button").performClick()
        compose.waitForText("Пароль успешно сброшен", substring = true)
        // Signing in with the new password proves the reset was applied on the server.
        login("bob", "new12345")
        compose.waitForTag("tab_chats")
    }
}
