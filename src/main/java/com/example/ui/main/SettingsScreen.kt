/*
 * Shows the settings screen as one scrolling column: theme chips, the custom colour fields, the
 * server address, three switches, the debug panel button and the logout button. Every control
 * keeps its own remembered state, seeded once from prefs or state.apiUrl. Theme chips and switches
 * update that state and prefs in the same click. The colour fields, the base chips and the address
 * field change only local state until their button saves them. SwitchRow is the shared
 * label-plus-switch row used for the three switches.
 */
package com.example.ui.main

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.ApiClient

/**
 * The first value of each pair is the key that is stored through prefs.setTheme, passed to
 * onThemeChange, compared with theme.value and built into the chip's "theme_<key>" test tag. The
 * second value is the visible label. List order sets the chip order. Only the "custom" key reveals
 * the colour fields.
 */
private val themeChoices = listOf(
    "dynamic" to "Системная",
    "black" to "Тёмная",
    "white" to "Светлая",
    "amoled" to "AMOLED",
    "custom" to "Своя"
)

/**
 * The theme and the switches are saved in PreferencesManager at once, the colours and the server
 * address by their buttons; the theme and colours are also handed to MainActivity, which applies them.
 */
@Composable
fun SettingsScreen(
    state: MainState,
    onLogout: () -> Unit,
    onThemeChange: (String) -> Unit,
    onCustomColorsChange: (String?, String?, String?) -> Unit,
    onOpenDebug: () -> Unit
) {
    val prefs = state.prefs
    val context = LocalContext.current
    // remember reads prefs only on the first composition. A pref changed elsewhere while this
    // screen stays composed is not reflected until the screen is composed afresh.
    val theme = remember { mutableStateOf(prefs.theme) }
    // A null stored colour shows as an empty field. Saving an empty field turns it back into null,
    // so the two directions match.
    val primary = remember { mutableStateOf(prefs.customPrimaryColor ?: "") }
    val secondary = remember { mutableStateOf(prefs.customSecondaryColor ?: "") }
    // Unlike the theme, the base is written to prefs only by the apply button. Tapping a base chip
    // alone persists nothing.
    val base = remember { mutableStateOf(prefs.customBaseTheme) }
    // The field starts from the live state.apiUrl and not from prefs, so it shows the address the
    // app is using now.
    val serverUrl = remember { mutableStateOf(state.apiUrl.value) }
    val notifications = remember { mutableStateOf(prefs.getNotificationsEnabled()) }
    val prohibitAdding = remember { mutableStateOf(prefs.getProhibitAddingMe()) }
    val powerSaving = remember { mutableStateOf(prefs.isPowerSavingEnabled()) }

    // The column scrolls vertically because it can grow taller than the screen when the custom
    // fields are shown. The logout test has to scroll to its button.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Тема", style = MaterialTheme.typography.titleMedium)
        // Five chips may be wider than the screen, so the row scrolls sideways instead of
        // clipping.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each click does three things in order: it sets the local state so the chip shows as
            // selected, writes prefs, then notifies the caller so the new theme can be applied.
            themeChoices.forEach { (key, label) ->
                FilterChip(
                    selected = theme.value == key,
                    onClick = {
                        theme.value = key
                        prefs.setTheme(key)
                        onThemeChange(key)
                    },
                    label = { Text(label) },
                    modifier = Modifier.testTag("theme_$key")
                )
            }
        }
        // The colour inputs are composed only while "custom" is selected. Their state lives
        // outside this block, so typed text survives switching to another theme and back.
        if (theme.value == "custom") {
            OutlinedTextField(primary.value, { primary.value = it }, label = { Text("Основной цвет (#RRGGBB)") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("custom_primary_field"))
            OutlinedTextField(secondary.value, { secondary.value = it }, label = { Text("Дополнительный цвет (#RRGGBB)") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("custom_secondary_field"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Основа:")
                // The base chips only set local state. Their value reaches prefs and the callback
                // only when the apply button is pressed.
                FilterChip(selected = base.value == "black", onClick = { base.value = "black" }, label = { Text("Тёмная") }, modifier = Modifier.testTag("custom_base_black"))
                FilterChip(selected = base.value == "white", onClick = { base.value = "white" }, label = { Text("Светлая") }, modifier = Modifier.testTag("custom_base_white"))
            }
            // The callback receives exactly the values just written to prefs, so the applied
            // colours and the stored colours agree. For example, " #FF0000 " is saved and passed
            // as "#FF0000".
            Button(onClick = {
                // A blank field clears that colour.
                val primaryColor = primary.value.trim().ifEmpty { null }
                val secondaryColor = secondary.value.trim().ifEmpty { null }
                prefs.setCustomPrimaryColor(primaryColor)
                prefs.setCustomSecondaryColor(secondaryColor)
                prefs.setCustomBaseTheme(base.value)
                onCustomColorsChange(primaryColor, secondaryColor, base.value)
            }, modifier = Modifier.testTag("apply_colors_button")) { Text("Применить цвета") }
        }
        HorizontalDivider()
        Text("Сервер", style = MaterialTheme.typography.titleMedium)
        // Typing only changes serverUrl. Nothing is saved or reloaded until the button below is
        // pressed.
        OutlinedTextField(serverUrl.value, { serverUrl.value = it }, label = { Text("Адрес сервера") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("settings_server_field"))
        Button(onClick = {
            val url = serverUrl.value.trim()
            // An address Retrofit can't take is answered as the login screen does, and the working one is kept.
            try { ApiClient.getService(url) } catch (e: Exception) {
                // return@Button leaves the click handler before prefs, state.apiUrl and the chat
                // reload are touched.
                Toast.makeText(context, "Ошибка подключения: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                return@Button
            }
            prefs.setApiUrl(url)
            state.apiUrl.value = url
            state.reloadChats()
        }, modifier = Modifier.testTag("save_server_button")) { Text("Сохранить адрес") }
        HorizontalDivider()
        // Each switch shows its remembered value. A toggle updates that value and prefs together,
        // so no separate save step exists.
        SwitchRow("Уведомления", notifications.value, "notifications_switch", FontWeight.Medium) {
            notifications.value = it
            prefs.setNotificationsEnabled(it)
        }
        SwitchRow("Запретить добавлять меня в чаты", prohibitAdding.value, "prohibit_adding_switch", FontWeight.Medium) {
            prohibitAdding.value = it
            prefs.setProhibitAddingMe(it)
        }
        SwitchRow("Энергосбережение (без анимаций)", powerSaving.value, "power_saving_switch", FontWeight.Medium) {
            powerSaving.value = it
            prefs.setPowerSavingEnabled(it)
        }
        HorizontalDivider()
        // The two buttons pass their callbacks straight through. Navigation and sign-out are
        // handled by the caller.
        OutlinedButton(onClick = onOpenDebug, modifier = Modifier.fillMaxWidth().testTag("open_debug_button")) { Text("Панель отладки") }
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth().testTag("logout_button")) { Text("Выйти из аккаунта") }
    }
}

/** A labelled switch, as the settings, the profile and the chat details show them. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, tag: String, fontWeight: FontWeight? = null, onChange: (Boolean) -> Unit) {
    // weight(1f) gives the label all the width left over, which pushes the switch to the row's
    // end; long labels wrap instead of moving it.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = fontWeight)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
