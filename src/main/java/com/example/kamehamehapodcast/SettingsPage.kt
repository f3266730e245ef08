/*
 * The settings page and the overflow menu of its top bar.
 */
package com.example.kamehamehapodcast

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The page holds no state. Each switch shows its parameter and reports changes through its
 * callback. Only the reset-badges button writes the preferences itself; the other buttons leave
 * that to their callbacks.
 */
@Composable
fun SettingsPage(
    autoplay: Boolean,
    onAutoplayChange: (Boolean) -> Unit,
    darkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    notifyNew: Boolean,
    onNotifyNewChange: (Boolean) -> Unit,
    themeOn: Color,
    muted: Color,
    pageBg: Color,
    onClearProgress: () -> Unit,
    onForceSync: () -> Unit,
    onNewUntilMap: (Map<String, Long>) -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SettingSwitch("Nächste Episode automatisch abspielen", autoplay, onAutoplayChange, themeOn)
        SettingSwitch("Dunkles Design", darkMode, onDarkModeChange, themeOn)
        SettingSwitch("Benachrichtigung bei neuen Episoden", notifyNew, onNotifyNewChange, themeOn)
        Text("Gespeicherte Positionen, Dauern und NEU-Markierungen", color = muted)
        Button(onClick = onClearProgress) { Text("Fortschritt löschen") }
        Text("Feed jetzt auf neue Episoden prüfen", color = muted)
        Button(onClick = onForceSync) { Text("Jetzt synchronisieren") }
        Text("NEU-Markierungen aller Episoden entfernen", color = muted)
        // All "new_until:" keys are removed in one editor, and the list is then given an empty
        // map, so badges disappear without the preferences being read again.
        Button(onClick = {
            val prefs = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
            prefs.edit().apply {
                // filter copies the keys from prefs.all into a new list before anything is
                // removed. The removals only take effect when the editor is applied.
                prefs.all.keys.filter { it.startsWith("new_until:") }.forEach { remove(it) }
            }.apply()
            onNewUntilMap(emptyMap())
        }) { Text("NEU-Markierungen zurücksetzen") }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit, color: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all width the switch does not need, so the switches line up at the row's
        // end.
        Text(label, color = color, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// The settings page's top-bar menu, opened by its overflow button
@Composable
fun SettingsOverflowMenu(expanded: Boolean, onDismiss: () -> Unit, onClear: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // The click only calls onClear and not onDismiss, so whether the menu closes is up to the
        // caller.
        DropdownMenuItem(text = { Text("Alles löschen") }, onClick = onClear)
    }
}
