/*
 * Runs as a WorkManager background job that polls the logged-in user's chat list and posts a
 * system notification for each chat whose latest message comes from someone else and is newer than
 * the time last stored for that chat. doWork reads the user id, API URL, profile and per-chat
 * times from PreferencesManager and calls the chat API. It hands each qualifying chat to
 * showNotification, which sets up the channel, tap intent and text, using cleanNotificationBody to
 * turn tagged message strings into readable text. Every path returns success, so WorkManager never
 * retries a failed run.
 */
package com.example.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.MainActivity

class NotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * The per-chat last message time in PreferencesManager is the only state carried between runs.
     * A chat seen for the first time only records a baseline, so existing chats do not all notify
     * at once.
     */
    override suspend fun doWork(): Result {
        val preferencesManager = PreferencesManager(applicationContext)
        val userId = preferencesManager.getUserId()
        
        // A user id of zero or less is treated as logged out, so nothing is fetched.
        if (userId <= 0) {
            return Result.success() // Not logged in
        }

        // Any exception while building the client or making the request ends this run with
        // success, so no error is reported.
        val response = try {
            val url = preferencesManager.getApiUrl()
            val api = ApiClient.getService(url)
            api.getChats(userId)
        } catch (e: Exception) {
            // Request failed; nothing to notify about in this run
            return Result.success()
        }

        try {
            if (response.success && response.chats.isNotEmpty()) {
                val user = preferencesManager.getUser()
                // With no stored profile both names are empty, so any non-empty sender counts as
                // someone else.
                val myUsername = user?.username ?: ""
                val myDisplayName = user?.displayName ?: ""

                for (chat in response.chats) {
                    // Chats with no last message time are skipped, and their stored time stays
                    // unchanged.
                    val lastMsgTime = chat.lastMessageTime ?: continue
                    // A null sender becomes empty, which the check below handles like our own
                    // message: its time is stored and nothing is shown.
                    val lastSender = chat.lastMessageSender ?: ""

                    // Don't notify about our own sent messages
                    if (lastSender.isNotEmpty() && (lastSender != myUsername && lastSender != myDisplayName)) {
                        // Example: stored 100 and the chat now reports 120, so it notifies and
                        // stores 120; if it reports 120 again nothing happens, so each message
                        // notifies at most once.
                        val knownLastTime = preferencesManager.getLastMessageTime(chat.id)
                        if (knownLastTime == null) {
                            // Initialize cache for this chat
                            preferencesManager.setLastMessageTime(chat.id, lastMsgTime)
                        } else if (lastMsgTime > knownLastTime) {
                            // New message received! Trigger system notification
                            if (preferencesManager.getNotificationsEnabled()) showNotification(chat)
                            // The time advances even when notifications are disabled, so enabling
                            // them later does not replay older messages.
                            preferencesManager.setLastMessageTime(chat.id, lastMsgTime)
                        }
                    } else {
                        // Our own message's time is stored too, so the next reply from someone
                        // else is newer than it and notifies.
                        preferencesManager.setLastMessageTime(chat.id, lastMsgTime)
                    }
                }
            }
        } catch (e: Exception) {
            // Data handling failure
        }

        // An exception while processing stops the loop, so later chats in the list wait for the
        // next run.
        return Result.success()
    }

    /**
     * Builds and posts one notification for a chat, keyed by its id.
     */
    private fun showNotification(chat: Chat) {
        val context = applicationContext
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A channel is required on API 26 and above before posting. The same channel id is used by
        // the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Zen Messages"
            val channelDescription = "Notifications for incoming Zen messages"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("zen_messages_channel", channelName, importance).apply {
                description = channelDescription
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Using chat.id as the request code gives each chat its own PendingIntent. FLAG_IMMUTABLE
        // is required on Android 12 and above.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            chat.id, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val senderName = chat.lastMessageSender ?: "Кто-то"
        // Chats other than direct ones show the sender and the chat title joined by " @ ", while
        // direct chats show just the sender.
        val title = if (chat.type != "direct") "$senderName @ ${chat.title}" else senderName
        val rawBody = chat.lastMessage ?: "Новое сообщение"
        // The fallback label is passed through cleaning too, and it comes back unchanged because
        // it has no tag prefix.
        val body = cleanNotificationBody(rawBody)

        val builder = NotificationCompat.Builder(context, "zen_messages_channel")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Reusing chat.id as the notification id makes a newer message replace the earlier
        // notification for the same chat.
        notificationManager.notify(chat.id, builder.build())
    }

    private fun cleanNotificationBody(rawText: String?): String {
        // Null, empty or whitespace-only text gives an empty body.
        if (rawText.isNullOrBlank()) return ""
        return try {
            var clean = rawText.trim()
            // Gift and photo messages are replaced by fixed labels instead of showing their raw
            // tagged payload.
            if (clean.startsWith("GIFT_MSG[")) return "🎁 Подарок"
            if (clean.startsWith("PHOTO_MSG[")) return "📷 Фотография"
            // Handle Reply format: the quoted part ends at the separator
            if (clean.startsWith("⚡REPLY_TO[") || clean.startsWith("REPLY_TO[")) {
                // The marked form closes its quote with "]⚡", and the plain form closes at the
                // first "]". Example: "REPLY_TO[x]hi" finds "]" at 10 and returns "hi".
                val separator = if (clean.startsWith("⚡")) "]⚡" else "]"
                val index = clean.indexOf(separator)
                // Without a separator the reply text is not unwrapped and falls through to the
                // checks below.
                if (index != -1) {
                    val reply = clean.substring(index + separator.length).trim()
                    if (reply.startsWith("PHOTO_MSG[")) return "📷 Фотография"
                    return reply
                }
            }
            // Handle Forwarded format
            if (clean.startsWith("⚡FORWARDED_FROM[") || clean.startsWith("FORWARDED_FROM[")) {
                val separator = if (clean.startsWith("⚡")) "]⚡" else "]"
                val index = clean.indexOf(separator)
                if (index != -1) {
                    // Only the forward prefix is removed, so a reply tag left inside is returned
                    // as is.
                    clean = clean.substring(index + separator.length).trim()
                    // Photo tag left after removing the prefix
                    if (clean.startsWith("PHOTO_MSG[")) return "📷 Фотография"
                }
            }
            clean
        } catch (e: Exception) {
            // Any failure during cleaning falls back to the raw text.
            rawText ?: ""
        }
    }
}
