/*
 * Builds the settings dialog and its reusable sections, and holds the actions behind them: saving
 * speech preferences and checking for and installing updates. The dialog reads the shown
 * ForgeUiState and hands its values and callbacks to ForgeSettingsDialogBody. Preference changes
 * are reduced into the state at once, then saved one after another under a shared Mutex, and the
 * preferences the server returns replace them. Update actions reduce their failures to
 * UpdateFailed instead of the general Failed event.
 */
package com.braronex.forge

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
fun ForgeSettingsDialog(
    state: ForgeUiState,
    onDismiss: () -> Unit,
    onCheckUpdates: () -> Unit,
    onInstallUpdate: (ForgeUpdateInfo) -> Unit,
    onSetSttProvider: (String) -> Unit,
    onSetTtsVoice: (String) -> Unit,
    onSetTtsSpeed: (Float) -> Unit,
    onSetTtsMode: (String) -> Unit,
) {
    // The current page lives only while the dialog is in the composition, so each new opening
    // starts at the root page.
    val page = remember { mutableStateOf(ForgeSettingsPage.Root) }
    // With no preferences loaded yet, the dialog shows the default ForgePreferences values.
    val preferences = state.preferences ?: ForgePreferences()
    Dialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.background(ForgePanel, RoundedCornerShape(10.dp))) {
            // The active session is looked up by id and is null when no session matches.
            ForgeSettingsDialogBody(
                ttsVoices = state.ttsVoices,
                selectedTtsVoice = preferences.ttsVoice,
                selectedTtsSpeed = preferences.ttsSpeed,
                selectedTtsMode = preferences.ttsMode,
                onTtsVoiceChange = onSetTtsVoice,
                onTtsSpeedChange = onSetTtsSpeed,
                onTtsModeChange = onSetTtsMode,
                activeSession = state.sessions.firstOrNull { it.id == state.activeSessionId },
                state = state,
                onCheckUpdates = onCheckUpdates,
                onInstallUpdate = onInstallUpdate,
                onDismiss = onDismiss,
                page = page,
                selectedSttProvider = preferences.sttProvider,
                onSttProviderChange = onSetSttProvider,
            )
        }
    }
}

@Composable
fun ForgeSmallIcon(icon: ImageVector, description: String) {
    Icon(icon, contentDescription = description, tint = ForgeMuted, modifier = Modifier.size(18.dp))
}

@Composable
fun ForgeSettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(ForgeBackground, RoundedCornerShape(6.dp)).padding(8.dp)) {
        Text(title, color = ForgeAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun ForgeSettingsLine(text: String) {
    Text(text, color = ForgeText, fontSize = 12.sp)
}

@Composable
fun ForgeSettingsConnectionContent(state: ForgeUiState) {
    ForgeSettingsLine("Server: ${state.serverUrl}")
    ForgeSettingsLine("Phase: ${state.connectionPhase.name}")
    ForgeSettingsLine(state.connectionMessage)
    ForgeSettingsLine("Safe mode: ${if (state.safeMode) "on" else "off"}")
    // An empty capability list reads "Capabilities: none" and a non-empty one is joined with
    // commas.
    ForgeSettingsLine("Capabilities: ${state.capabilities.joinToString(", ").ifEmpty { "none" }}")
    ForgeSettingsLine("Protocol: $FORGE_PROTOCOL_VERSION")
}

@Composable
fun ForgeSettingsStatusContent(session: ForgeSession) {
    ForgeSettingsLine(session.title)
    ForgeSettingsLine("${session.kind} · ${session.status}")
}

@Composable
fun ForgeSettingsInputContent(selectedSttProvider: String, onSttProviderChange: (String) -> Unit, state: ForgeUiState) {
    // The speech to text choices reuse the radio row with each provider's name as both its label
    // and its value. A saved provider not in this list leaves every radio off.
    listOf("whisper", "whisper-large", "sherpa").forEach { provider ->
        ForgeTtsModeRadio(provider, provider, selectedSttProvider, onSttProviderChange)
    }
    Text("Speech to text: ${state.voice.sttStatus}", color = ForgeDim, fontSize = 11.sp, maxLines = 1)
}

/** One choice of a radio group; it is on when [selected] equals [value]. */
@Composable
fun ForgeTtsModeRadio(label: String, value: String, selected: String, onChange: (String) -> Unit) {
    // The whole row and the radio both report the same value, so a tap anywhere on the line
    // selects it.
    Row(modifier = Modifier.fillMaxWidth().clickable { onChange(value) }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = selected == value,
            onClick = { onChange(value) },
            colors = RadioButtonDefaults.colors(selectedColor = ForgeAccent, unselectedColor = ForgeMuted),
        )
        Text(label, color = ForgeText, fontSize = 12.sp)
    }
}

@Composable
fun ForgeKokoroLauncherRow(voice: String, speed: Float, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        // The speed is formatted to two places in the default locale, so 1.0 shows as "1.00".
        Text("Kokoro voice: ${kokoroVoiceLabel(voice)}, speed ${"%.2f".format(speed)}", color = ForgeText, fontSize = 12.sp)
    }
}

@Composable
fun ForgeAdminSettings(update: ForgeUpdateState, onCheckUpdates: () -> Unit, onInstallUpdate: (ForgeUpdateInfo) -> Unit) {
    ForgeSettingsSection("Admin") {
        ForgeSettingsLine(update.status)
        // Release details appear only once a latest release is known; each note becomes its own
        // bullet line.
        update.latest?.let { latest ->
            ForgeSettingsLine("Release: ${latest.label} ${latest.version} (${latest.versionCode})")
            latest.releaseNotes.forEach { Text("• $it", color = ForgeMuted, fontSize = 11.sp) }
        }
        Row {
            TextButton(onClick = onCheckUpdates) { Text("Check", color = ForgeAccent) }
            val latest = update.latest
            // Install is offered only for a known release that is marked available while no
            // install is running, so it cannot be started twice at once.
            if (latest != null && latest.available && !update.installing) {
                TextButton(onClick = { onInstallUpdate(latest) }) { Text("Install", color = ForgeAccent) }
            }
        }
    }
}

/**
 * Both this and updateTtsPreferences share savePreferences. They differ only in the save call they
 * pass, so both kinds of change queue on the same lock.
 */
fun setSttProvider(scope: CoroutineScope, state: MutableState<ForgeUiState>, api: ForgeApiClient, provider: String) =
    savePreferences(scope, state, api, ::saveSttPreferences) { it.copy(sttProvider = provider) }

fun updateTtsPreferences(
    scope: CoroutineScope,
    state: MutableState<ForgeUiState>,
    api: ForgeApiClient,
    change: (ForgePreferences) -> ForgePreferences,
) = savePreferences(scope, state, api, ::saveTtsPreferences, change)

/** The preference saves take this fair lock in turn, so the server keeps every change, the latest last. */
private val preferencesSaveLock = Mutex()

/** Shows the change at once, then, in turn, saves it over the preferences as they stand and reduces what the server saved. */
private fun savePreferences(
    scope: CoroutineScope,
    state: MutableState<ForgeUiState>,
    api: ForgeApiClient,
    save: suspend (ForgeApiClient, ForgePreferences) -> ForgePreferences,
    change: (ForgePreferences) -> ForgePreferences,
) {
    // The change is applied to the current preferences and reduced at once, so the control moves
    // before the server answers.
    val optimistic = change(state.value.preferences ?: ForgePreferences())
    reduceForge(state, ForgeEvent.PreferencesLoaded(optimistic))
    launchForgeCall(scope, state) {
        // Saves run one at a time in call order. Two quick changes, such as speed then voice, are
        // saved in that order, so the second save already carries the first change.
        preferencesSaveLock.withLock {
            // The change is applied again to the preferences as they stand when the lock is taken.
            // That way any result saved in between is kept and not overwritten by the older
            // optimistic copy.
            val latest = change(state.value.preferences ?: ForgePreferences())
            // The server's answer replaces the preferences. A failed save reduces to AuthDenied or
            // Failed through runForgeCall.
            reduceForge(state, ForgeEvent.PreferencesLoaded(io { save(api, latest) }))
        }
    }
}

/**
 * Runs through updateEvent instead of runForgeCall, so a failed check reduces to UpdateFailed and
 * the connection state is left as it is.
 */
fun checkForUpdates(scope: CoroutineScope, state: MutableState<ForgeUiState>, api: ForgeApiClient) = scope.launch {
    reduceForge(state, updateEvent { ForgeEvent.UpdateLoaded(io { forgeAppUpdateLoad(api) }) })
}

fun installUpdate(scope: CoroutineScope, state: MutableState<ForgeUiState>, context: Context, update: ForgeUpdateInfo) = scope.launch {
    // The downloading status is reduced before the download starts, so it shows while the download
    // runs.
    reduceForge(state, ForgeEvent.UpdateInstalling("Downloading ${update.label} ${update.version}"))
    reduceForge(state, updateEvent { ForgeEvent.UpdateInstallOpened(ForgeUpdateInstaller.downloadAndOpenInstaller(context, update)) })
}

/**
 * Cancellation is rethrown so a cancelled scope still stops the coroutine. Any other exception
 * becomes UpdateFailed with its message, or its class name when the message is null.
 */
private suspend fun updateEvent(load: suspend () -> ForgeEvent): ForgeEvent = try {
    load()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ForgeEvent.UpdateFailed(e.message ?: e.javaClass.simpleName)
}
