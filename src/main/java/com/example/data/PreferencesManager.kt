/*
 * Keeps persisted settings and session state in one private SharedPreferences file, exposing typed
 * getters and setters with built-in defaults. The signed-in user is stored twice in a single edit,
 * as an id and as Moshi JSON, so both change together. Per-item values use keys built from ids or
 * names, such as a chat and user pair for mutes or a message id for poll votes. Most writes use
 * apply, which returns at once and saves in the background; only saveCrashLog uses commit, which
 * writes before returning.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("zenup_prefs", Context.MODE_PRIVATE)
    
    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_DATA = "user_data"
        private const val KEY_THEME = "app_theme"
        private const val KEY_API_URL = "api_url"
        private const val DEFAULT_API_URL = "https://api.messenger.example"
    }
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java)

    // Property forms of the getters and setters below, as the callers read them.
    @get:JvmName("userProperty") val user: User? get() = getUser()
    /**
     * Without the JvmName renames, each property getter would compile to the same JVM name as the
     * matching function, for example getUserId(), and the class would not compile.
     */
    @get:JvmName("userIdProperty") val userId: Int get() = getUserId()
    @get:JvmName("themeProperty") val theme: String get() = getTheme()
    @get:JvmName("customPrimaryColorProperty") val customPrimaryColor: String? get() = getCustomPrimaryColor()
    @get:JvmName("customSecondaryColorProperty") val customSecondaryColor: String? get() = getCustomSecondaryColor()
    @get:JvmName("customBaseThemeProperty") val customBaseTheme: String get() = getCustomBaseTheme()
    @get:JvmName("apiUrlProperty") @set:JvmName("apiUrlProperty")
    var apiUrl: String get() = getApiUrl()
        set(value) { setApiUrl(value) }
    @get:JvmName("fcmTokenProperty") @set:JvmName("fcmTokenProperty")
    var fcmToken: String? get() = getFcmToken()
        set(value) { setFcmToken(value) }

    fun saveUser(user: User) {
        prefs.edit().putInt(KEY_USER_ID, user.id).putString(KEY_USER_DATA, userAdapter.toJson(user)).apply()
    }

    /**
     * Returns null both when no user is saved and when the stored JSON fails to parse, so a
     * corrupt entry reads the same as no user.
     */
    fun getUser(): User? {
        val json = prefs.getString(KEY_USER_DATA, null) ?: return null
        return try { userAdapter.fromJson(json) } catch (e: Exception) { null }
    }

    /**
     * 0 stands for no saved session; clearSession removes only these two user keys, leaving theme,
     * API URL, token and all other settings in place.
     */
    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, 0)
    fun clearSession() { prefs.edit().remove(KEY_USER_ID).remove(KEY_USER_DATA).apply() }

    fun getTheme(): String = prefs.getString(KEY_THEME, "dynamic") ?: "dynamic"
    fun setTheme(theme: String) = prefs.edit().putString(KEY_THEME, theme).apply()

    fun getCustomPrimaryColor(): String? = prefs.getString("custom_primary_color", null)
    /**
     * A null color removes the key, so the getter returns null again instead of a stored value.
     */
    fun setCustomPrimaryColor(colorHex: String?) {
        if (colorHex == null) {
            prefs.edit().remove("custom_primary_color").apply()
        } else {
            prefs.edit().putString("custom_primary_color", colorHex).apply()
        }
    }

    fun getCustomSecondaryColor(): String? = prefs.getString("custom_secondary_color", null)
    fun setCustomSecondaryColor(colorHex: String?) {
        if (colorHex == null) {
            prefs.edit().remove("custom_secondary_color").apply()
        } else {
            prefs.edit().putString("custom_secondary_color", colorHex).apply()
        }
    }

    fun getCustomBaseTheme(): String = prefs.getString("custom_base_theme", "black") ?: "black"
    fun setCustomBaseTheme(base: String) = prefs.edit().putString("custom_base_theme", base).apply()

    fun getApiUrl(): String = prefs.getString(KEY_API_URL, null) ?: DEFAULT_API_URL
    fun setApiUrl(url: String) = prefs.edit().putString(KEY_API_URL, url).apply()

    fun saveCrashLog(log: String) {
        // The set from getStringSet is copied before it is changed, because the instance
        // SharedPreferences returns must not be modified.
        val set = (prefs.getStringSet("crash_logs", emptySet()) ?: emptySet()).toMutableSet()
        val fullLog = "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}]\n$log"
        set.add(fullLog)
        
        // Keep only last 10 crashes
        if (set.size > 10) {
            // Entries begin with the bracketed timestamp, so sorting by string compares timestamps
            // first and takeLast(10) keeps the latest ones. Example: an eleventh entry makes 11,
            // the sort puts the earliest first and it is dropped. Two identical texts logged in
            // the same second collapse into one set entry.
            val sorted = set.sorted()
            set.clear()
            set.addAll(sorted.takeLast(10))
        }
        prefs.edit().putStringSet("crash_logs", set).commit()
    }

    fun getCrashLogs(): List<String> {
        return (prefs.getStringSet("crash_logs", emptySet()) ?: emptySet()).sortedDescending()
    }

    fun clearCrashLogs() {
        prefs.edit().remove("crash_logs").apply()
    }

    fun getLastMessageTime(chatId: Int): String? = prefs.getString("last_msg_time_$chatId", null)
    /**
     * Passing null as time makes putString drop the key, so the getter returns null again;
     * setFcmToken behaves the same way.
     */
    fun setLastMessageTime(chatId: Int, time: String?) = prefs.edit().putString("last_msg_time_$chatId", time).apply()

    fun getFcmToken(): String? = prefs.getString("fcm_token", null)
    fun setFcmToken(token: String?) = prefs.edit().putString("fcm_token", token).apply()

    fun getNotificationsEnabled(): Boolean = prefs.getBoolean("notifications_enabled", true)
    fun setNotificationsEnabled(enabled: Boolean) = prefs.edit().putBoolean("notifications_enabled", enabled).apply()

    fun getProhibitAddingMe(): Boolean {
        // With no saved user the name is empty, so the flag is read from the key prohibit_adding_
        // with nothing after it.
        val username = getUser()?.username ?: ""
        return getProhibitAddingMeForUser(username)
    }

    fun setProhibitAddingMe(prohibit: Boolean) {
        val username = getUser()?.username ?: ""
        setProhibitAddingMeForUser(username, prohibit)
    }

    fun getProhibitAddingMeForUser(username: String): Boolean {
        // The order matters: lowercase, then strip one leading @, then trim. "@Alice " becomes
        // "alice", but " @Bob" becomes "@bob" because the leading space blocks removePrefix.
        val cleanName = username.lowercase().removePrefix("@").trim()
        return prefs.getBoolean("prohibit_adding_$cleanName", false)
    }

    fun setProhibitAddingMeForUser(username: String, prohibit: Boolean) {
        val cleanName = username.lowercase().removePrefix("@").trim()
        prefs.edit().putBoolean("prohibit_adding_$cleanName", prohibit).apply()
    }

    fun setMuteForUser(chatId: Int, userId: Int, muteUntilMs: Long) {
        prefs.edit().putLong("mute_${chatId}_$userId", muteUntilMs).apply()
    }

    fun getMuteForUser(chatId: Int, userId: Int): Long {
        // 0 is returned when no mute was stored for this chat and user pair.
        return prefs.getLong("mute_${chatId}_$userId", 0L)
    }

    /**
     * -1 means no vote is recorded for this message.
     */
    fun getPollVote(messageId: Int): Int = prefs.getInt("poll_vote_$messageId", -1)
    fun setPollVote(messageId: Int, optionIndex: Int) = prefs.edit().putInt("poll_vote_$messageId", optionIndex).apply()

    fun isPowerSavingEnabled(): Boolean = prefs.getBoolean("power_saving_animations", false)
    fun setPowerSavingEnabled(enabled: Boolean) = prefs.edit().putBoolean("power_saving_animations", enabled).apply()
}
