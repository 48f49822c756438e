/*
 * Builds the logged-in main screen. One MainState is created per preferences instance and handed
 * to every tab and full-screen view, which read and write its state objects, so a change in one
 * place recomposes the others. MainScreen draws one thing at a time in a fixed priority: a viewed
 * profile, then chat details, the conversation, the debug screen, and only then the tab scaffold.
 * Chats and the own profile reload on each resume and from the blocked notice. Chats also reload
 * every ten seconds while the screen is composed. When maintenance or a ban is flagged, every tab
 * except settings is replaced by a notice.
 */
package com.example.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.data.ApiClient
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import com.example.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The state the main screen shares with its tabs and screens.
 */
class MainState(
    val prefs: PreferencesManager,
    val scope: CoroutineScope,
    val apiUrl: MutableState<String>,
    val currentTab: MutableState<String>,
    val chatsList: MutableState<List<Chat>>,
    val activeChatId: MutableState<Int?>,
    val activeChat: MutableState<Chat?>,
    val isMaintenance: MutableState<Boolean>,
    val isBanned: MutableState<Boolean>,
    val maintenanceMessage: MutableState<String>,
    val banMessage: MutableState<String>,
    val userState: MutableState<User?>,
    val viewedProfileId: MutableState<Int?>
) {
    /**
     * The getter asks ApiClient for a service on every read, using whatever apiUrl holds at that
     * moment. A changed URL therefore applies to the next request without rebuilding the state.
     */
    val api: ApiService get() = ApiClient.getService(apiUrl.value)

    /**
     * Hands the shared scope, the current service and the holders to loadChats: the maintenance
     * and ban flags and messages, plus the chat list and open-chat holders it is given to fill.
     */
    fun reloadChats() =
        loadChats(scope, api, prefs, isMaintenance, isBanned, chatsList, activeChatId, activeChat, maintenanceMessage, banMessage)

    /**
     * Follows the same pattern for the own profile, passing userState in place of the chat
     * holders.
     */
    fun reloadProfile() =
        loadProfile(scope, api, prefs, isMaintenance, isBanned, userState, maintenanceMessage, banMessage)

    /**
     * The id and the chat object are written together. This keeps showDetails, which is keyed on
     * the id, in step with the activeChat branch in MainScreen. Passing null closes the
     * conversation.
     */
    fun openChat(chat: Chat?) {
        activeChatId.value = chat?.id
        activeChat.value = chat
    }
}

/**
 * Each entry is a route key, a label and an icon. The key is what currentTab holds and what both
 * the content switch and the "tab_<key>" test tags match on. The list order is only the order of
 * the bar.
 */
private val mainTabs: List<Triple<String, String, ImageVector>> = listOf(
    Triple("chats", "Чаты", Icons.Filled.Chat),
    Triple("games", "Игры", Icons.Filled.SportsEsports),
    Triple("bots", "Боты", Icons.Filled.SmartToy),
    Triple("profile", "Профиль", Icons.Filled.Person),
    Triple("settings", "Настройки", Icons.Filled.Settings)
)

/**
 * An openChatId of 0 or below means there is no chat to open on start.
 */
@Composable
fun MainScreen(
    prefs: PreferencesManager,
    user: User,
    onLogout: () -> Unit,
    onThemeChange: (String) -> Unit,
    onCustomColorsChange: (String?, String?, String?) -> Unit,
    openChatId: Int = 0
) {
    // Results of the requests are shown with toasts and state writes, so they resume on the main
    // thread whatever dispatcher the composition runs effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Keyed on prefs only. The user and other arguments seed the holders on the first composition,
    // and later values are ignored until prefs changes.
    val state = remember(prefs) {
        MainState(
            prefs = prefs,
            scope = scope,
            apiUrl = mutableStateOf(prefs.apiUrl),
            currentTab = mutableStateOf("chats"),
            chatsList = mutableStateOf(emptyList()),
            activeChatId = mutableStateOf(null),
            activeChat = mutableStateOf(null),
            isMaintenance = mutableStateOf(false),
            isBanned = mutableStateOf(false),
            maintenanceMessage = mutableStateOf(""),
            banMessage = mutableStateOf(""),
            userState = mutableStateOf(user),
            viewedProfileId = mutableStateOf(null)
        )
    }
    // The details belong to the open chat; another chat opens on its conversation.
    val showDetails = remember(state.activeChatId.value) { mutableStateOf(false) }
    // Lives only in this composition, not in MainState, so the debug screen is reachable only from
    // the settings callback below.
    val showDebug = remember { mutableStateOf(false) }

    // Chats and the own profile are reloaded whenever the app comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner restarts the effect and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state.reloadChats()
                state.reloadProfile()
            }
        }
        // A lifecycle brings a newly added observer up to its current state. If the screen is
        // already resumed, ON_RESUME fires at once, so the first composition also loads chats and
        // profile.
        lifecycleOwner.lifecycle.addObserver(observer)
        MainScreenOnDispose(lifecycleOwner, observer)
    }
    // A tapped push names its chat: it opens once the list holds it, as a tap on its row would.
    LaunchedEffect(state) {
        // snapshotFlow re-runs the lookup each time chatsList changes. filterNotNull with first
        // suspends until a chat with that id appears, opens it once, and then the coroutine ends.
        // If the id never appears, the effect waits until it leaves composition.
        if (openChatId > 0) state.openChat(snapshotFlow { state.chatsList.value.find { it.id == openChatId } }.filterNotNull().first())
    }
    LaunchedEffect(state) {
        // Keyed on state alone, so polling goes on while a conversation or profile covers the
        // tabs. It stops only when the effect is cancelled at the delay. The 10_000 ms delay means
        // one chat reload every ten seconds, in addition to the resume reloads.
        while (true) {
            delay(10_000)
            state.reloadChats()
        }
    }

    // Read once into locals so the when below smart-casts them to non-null.
    val chat = state.activeChat.value
    val viewedProfileId = state.viewedProfileId.value
    // Branch order sets precedence: a viewed profile shows even over an open chat, details need an
    // open chat, and debug shows only when no chat is open. Each branch registers its own
    // BackHandler, so system back peels one layer at a time, for example profile, then
    // conversation, then tabs.
    when {
        viewedProfileId != null -> {
            BackHandler { state.viewedProfileId.value = null }
            ProfileScreen(state, viewedProfileId, onBack = { state.viewedProfileId.value = null })
        }
        chat != null && showDetails.value -> {
            BackHandler { showDetails.value = false }
            ChatDetailsScreen(state, chat, onBack = { showDetails.value = false })
        }
        chat != null -> {
            // openChat(null) clears the id and the chat together. The id change also resets the
            // remembered showDetails flag.
            BackHandler { state.openChat(null) }
            ConversationScreen(state, chat, onBack = { state.openChat(null) }, onOpenDetails = { showDetails.value = true })
        }
        showDebug.value -> {
            BackHandler { showDebug.value = false }
            DebugScreen(state, onBack = { showDebug.value = false })
        }
        else -> Scaffold(
            bottomBar = {
                NavigationBar {
                    mainTabs.forEach { (tab, label, icon) ->
                        NavigationBarItem(
                            selected = state.currentTab.value == tab,
                            onClick = { state.currentTab.value = tab },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                            modifier = Modifier.testTag("tab_$tab")
                        )
                    }
                }
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Either flag blocks the content. Only the settings tab still renders; any other
                // key, including the default chats, shows the notice.
                val blocked = state.isMaintenance.value || state.isBanned.value
                if (blocked && state.currentTab.value != "settings") {
                    BlockedNotice(state)
                } else when (state.currentTab.value) {
                    "games" -> GamesScreen(state)
                    "bots" -> BotsScreen(state)
                    "profile" -> ProfileScreen(state, prefs.userId, onBack = null)
                    "settings" -> SettingsScreen(state, onLogout, onThemeChange, onCustomColorsChange, onOpenDebug = { showDebug.value = true })
                    else -> ChatsTab(state)
                }
            }
        }
    }
}

/**
 * Shown instead of the tab while the server is in maintenance or the account is banned.
 */
@Composable
private fun BlockedNotice(state: MainState) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp).testTag("blocked_notice"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        // When both flags are set, the ban wins: the title and the message both come from the ban
        // fields.
        val banned = state.isBanned.value
        Text(
            if (banned) "Аккаунт заблокирован" else "Технические работы",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.error
        )
        Text(
            if (banned) state.banMessage.value else state.maintenanceMessage.value,
            textAlign = TextAlign.Center
        )
        // The retry runs the same pair of reloads as the resume observer.
        Button(onClick = { state.reloadChats(); state.reloadProfile() }) { Text("Обновить") }
    }
}
