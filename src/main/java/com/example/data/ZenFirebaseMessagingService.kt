/*
 * Handles Firebase Cloud Messaging callbacks. When a new token arrives, the service stores it in
 * PreferencesManager and, if a user is logged in, uploads it to the backend in a background
 * coroutine. When a message arrives, it is dropped if the user is logged out, has notifications
 * disabled, or already has that chat open. Otherwise its body's tag markers are reduced to a short
 * label or plain text, and a high-priority notification keyed by chat id is posted. Uploads run in
 * a scope whose job is completed in onDestroy.
 */
package com.example.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ZenFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * With a SupervisorJob, a failed upload coroutine does not cancel other uploads running in the
     * same scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val pref = PreferencesManager(applicationContext)
        // The token is saved before the login check, so it is kept even when userId is zero or
        // less and no upload happens.
        pref.fcmToken = token
        val userId = pref.userId
        if (userId > 0) {
            // Post to backend on worker coroutine
            scope.launch {
                try {
                    val apiService = ApiClient.getService(pref.apiUrl)
                    apiService.updateProfile(userId, mapOf(
                        "fcm_token" to token
                    ))
                } catch (e: Exception) {
                    // Failure is ignored; the token stays stored locally
                }
            }
        }
    }

    /**
     * Preference and chat checks come first, so no title or body work is done for a message that
     * will not be shown.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val pref = PreferencesManager(applicationContext)
        // Suppress notification entirely if user is not logged in or has turned notifications off
        if (pref.userId <= 0 || !pref.getNotificationsEnabled()) return

        // A missing or non-numeric chat_id gives null, which skips the open-chat check and makes
        // the notification use id and request code 0.
        val chatId = message.data["chat_id"]?.toIntOrNull()
        if (chatId != null && ActiveChatTracker.currentChatId == chatId) {
            // User is in this specific chat — skip system tray push
            return
        }

        // Title and body are taken from the notification block first, then the data map, then
        // fixed default text.
        val title = message.notification?.title ?: message.data["title"] ?: "Новое сообщение"
        val rawBody = message.notification?.body ?: message.data["body"] ?: "Посмотрите, что вам прислали!"
        val body = cleanNotificationBody(rawBody)
        
        showNotification(chatId ?: 0, title, body)
    }

    /**
     * Every path returns a non-null string; null or blank input gives "". Example: "REPLY_TO[42]
     * hello" finds "]" at index 11, takes the substring from 12 and trims it to "hello".
     */
    private fun cleanNotificationBody(rawText: String?): String? {
        if (rawText.isNullOrBlank()) return ""
        try {
            var text = rawText.trim()

            // 1. Gift message recognition
            if (text.startsWith("GIFT_MSG[")) {
                return "🎁 Подарок"
            }

            // 2. Photo message recognition
            if (text.startsWith("PHOTO_MSG[")) {
                return "📷 Фотография"
            }

            // 3. Reply message recognition
            if (text.startsWith("⚡REPLY_TO[") || text.startsWith("REPLY_TO[")) {
                // If no closing tag is found, the text falls through to the forwarded check and is
                // then returned trimmed but otherwise unchanged.
                val closingTag = if (text.startsWith("⚡")) "]⚡" else "]"
                val closingIndex = text.indexOf(closingTag)
                if (closingIndex != -1) {
                    text = text.substring(closingIndex + closingTag.length).trim()
                    // A reply or forward that wraps a photo still shows the photo label instead of
                    // the raw photo marker.
                    if (text.startsWith("PHOTO_MSG[")) {
                        return "📷 Фотография"
                    }
                    return text
                }
            }

            // 4. Forwarded message recognition
            if (text.startsWith("⚡FORWARDED_FROM[") || text.startsWith("FORWARDED_FROM[")) {
                val closingTag = if (text.startsWith("⚡")) "]⚡" else "]"
                val closingIndex = text.indexOf(closingTag)
                if (closingIndex != -1) {
                    text = text.substring(closingIndex + closingTag.length).trim()
                    if (text.startsWith("PHOTO_MSG[")) {
                        return "📷 Фотография"
                    }
                    return text
                }
            }

            return text
        } catch (e: Exception) {
            return rawText
        }
    }

    private fun showNotification(chatId: Int, title: String, body: String?) {
        val channelId = "zen_fcm_messages_channel"
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every notification; creating a channel that already exists
        // with the same id does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Zen Push Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "FCM push notifications for incoming Zen messages"
            }
            notificationManager.createNotificationChannel(channel)
        }
        
        // Open app MainActivity on click
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK clears any existing task, so MainActivity starts
            // fresh and receives the chat_id extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("chat_id", chatId)
        }
        // Using chatId as the request code gives each chat its own PendingIntent, and
        // UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            chatId, // Unique code per chat for pending intent
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // notify uses chatId as the notification id, so a newer message in the same chat replaces
        // the earlier notification, and all messages without a chat id share id 0.
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat) // Generic message icon
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Display notification using chat ID as notification ID
        notificationManager.notify(chatId, builder.build())
    }

    override fun onDestroy() {
        // Token uploads still running finish; none start once the service is destroyed.
        job.complete()
        super.onDestroy()
    }
}
