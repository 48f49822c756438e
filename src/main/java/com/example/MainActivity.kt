/*
 * Entry activity that, on creation, installs a crash handler that stores a crash report before
 * passing the crash on, schedules a unique periodic notification worker (after the notification
 * permission is granted on Android 13 and later), and sends the messaging token to the backend.
 * Its Compose content holds theme, custom colors and the signed-in user as remembered state read
 * once from one shared PreferencesManager. The content crossfades between the auth screen and the
 * main screen depending on whether a user is present. Logging in sets the user and resends the
 * token, logging out clears the stored session, and onStart/onStop toggle a foreground flag on
 * ApiClient.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.example.data.ApiClient
import com.example.data.NotificationWorker
import com.example.data.PreferencesManager
import com.example.data.User
import com.example.ui.auth.AuthScreen
import com.example.ui.main.MainScreen
import com.example.ui.theme.ZenupTheme
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Syncs the FCM token to the backend server.
     */
    private fun syncFcmToken(prefs: PreferencesManager) {
        val userId = prefs.userId
        // A zero or negative id stops the method before any token request, so only a positive user
        // id is ever paired with a token.
        if (userId <= 0) return // Not logged in

        try {
            // The token arrives asynchronously, and the listener uses the userId captured when
            // this method was called.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed fetch leaves the stored token unchanged and sends nothing, and the
                    // next call (a later onCreate or a login) tries again.
                    return@addOnCompleteListener
                }

                val token = task.result
                // The token is saved locally before the upload, so it is kept even if the network
                // call below fails.
                prefs.fcmToken = token
                
                // Sync with backend
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The service is obtained with the API URL stored in prefs at send time.
                        val apiService = ApiClient.getService(prefs.apiUrl)
                        // Upload errors are swallowed, so a failed upload leaves only the locally
                        // stored token.
                        apiService.updateProfile(userId, mapOf("fcm_token" to token))
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun scheduleNotificationWorker() {
        // Fifteen minutes is the smallest interval WorkManager allows for periodic work.
        val work = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves existing work under this name untouched, so calling this on every onCreate
        // neither duplicates nor reschedules it.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "zen_notification_work",
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only between this activity's onStart and onStop.
        ApiClient.isAppForeground = true
    }

    override fun onStop() {
        ApiClient.isAppForeground = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This single instance is shared by the crash handler, token sync and every composable
        // below.
        val prefs = PreferencesManager(this)

        // Setup global exception handler for crash logging
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first, so after the log is saved the crash still
        // reaches the default handling.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val logMsg = "Crash on thread: ${thread.name}\nException: ${throwable.javaClass.name}: ${throwable.message}\n${throwable.stackTraceToString()}"
            prefs.saveCrashLog(logMsg)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Schedule background notification worker every 15 minutes, asking for notification permission first on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The launcher is registered during onCreate because the Activity Result API requires
            // registration before the activity starts.
            val requestPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    // On denial nothing is scheduled here, and the permission check runs again on
                    // the next onCreate.
                    scheduleNotificationWorker()
                }
            }
            
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                scheduleNotificationWorker()
            }
        } else {
            // Below Android 13, posting notifications needs no runtime permission, so the worker
            // is scheduled at once.
            scheduleNotificationWorker()
        }

        // Sync FCM token on startup
        syncFcmToken(prefs)

        setContent {
            // Each preference is read only on first composition, and later changes reach this
            // state through the callbacks below, not from prefs.
            var currentTheme by remember { mutableStateOf(prefs.theme) }
            var currentCustomPrimary by remember { mutableStateOf(prefs.customPrimaryColor) }
            var currentCustomSecondary by remember { mutableStateOf(prefs.customSecondaryColor) }
            var currentCustomBase by remember { mutableStateOf(prefs.customBaseTheme) }
            var currentUser by remember { mutableStateOf(prefs.user) }

            ZenupTheme(currentTheme, currentCustomPrimary, currentCustomSecondary, currentCustomBase) {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Keying on currentUser animates the switch whenever the user changes between
                    // null and non-null.
                    Crossfade(
                        targetState = currentUser,
                        label = "auth_session_transition"
                    ) { user ->
                        if (user != null) {
                            // Remembering the lambdas hands the screens the same callback
                            // instances across recompositions.
                            val onLogout = remember(prefs) {
                                {
                                    // The stored session is cleared before the user is set to
                                    // null, which swaps in the auth screen.
                                    prefs.clearSession()
                                    currentUser = null
                                }
                            }
                            val onThemeChange = remember {
                                { newTheme: String -> currentTheme = newTheme }
                            }
                            val onCustomColorsChange = remember {
                                { primary: String?, secondary: String?, base: String? ->
                                    currentCustomPrimary = primary
                                    currentCustomSecondary = secondary
                                    // Example: (null, null, null) clears both custom colors but
                                    // keeps the current base, because only a non-null base
                                    // overwrites it.
                                    if (base != null) currentCustomBase = base
                                }
                            }
                            MainScreen(
                                prefs = prefs,
                                user = user,
                                onLogout = onLogout,
                                onThemeChange = onThemeChange,
                                onCustomColorsChange = onCustomColorsChange,
                                openChatId = intent.getIntExtra("chat_id", 0)
                            )
                        } else {
                            val onLogin = remember(this, prefs) {
                                { loggedInUser: User ->
                                    currentUser = loggedInUser
                                    // The token is sent again here because the startup sync
                                    // returned early with no user stored, and it only sends if
                                    // prefs.userId is positive by now.
                                    syncFcmToken(prefs)
                                }
                            }
                            AuthScreen(
                                prefs = prefs,
                                onLogin = onLogin
                            )
                        }
                    }
                }
            }
        }
    }
}
