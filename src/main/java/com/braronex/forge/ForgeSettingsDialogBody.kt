/*
 * Builds the settings dialog's content as a padded, scrollable column whose header and body depend
 * on the caller-owned page state. On the Kokoro page the body holds only the voice, speed and mode
 * controls. On any other page it stacks the connection, optional status, input, output and admin
 * sections. Writes to page from the back button here, or from the output section's launcher row,
 * cause recomposition to swap the body. TTS and STT values and callbacks are passed through
 * unchanged, and no state is kept here apart from the scroll position.
 */
package com.braronex.forge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ForgeSettingsDialogBody(
    ttsVoices: List<ForgeTtsVoice>,
    selectedTtsVoice: String,
    selectedTtsSpeed: Float,
    selectedTtsMode: String,
    onTtsVoiceChange: (String) -> Unit,
    onTtsSpeedChange: (Float) -> Unit,
    onTtsModeChange: (String) -> Unit,
    activeSession: ForgeSession?,
    state: ForgeUiState,
    onCheckUpdates: () -> Unit,
    onInstallUpdate: (ForgeUpdateInfo) -> Unit,
    onDismiss: () -> Unit,
    page: MutableState<ForgeSettingsPage>,
    selectedSttProvider: String,
    onSttProviderChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header row shows a back button only on the Kokoro page, and that button always
        // returns to Root rather than to a remembered previous page.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (page.value == ForgeSettingsPage.Kokoro) {
                IconButton(onClick = { page.value = ForgeSettingsPage.Root }, modifier = Modifier.size(32.dp)) {
                    ForgeSmallIcon(Icons.Filled.ArrowBack, "Back")
                }
            }
            // The title's weight of 1f fills the free width, which pushes the close button to the
            // row's right edge.
            Text(
                if (page.value == ForgeSettingsPage.Kokoro) "Kokoro Output" else "Settings / Admin",
                modifier = Modifier.weight(1f),
                color = ForgeText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Closing only calls onDismiss and leaves page unchanged, so whatever page is current
            // stays in the caller's state.
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) { ForgeSmallIcon(Icons.Filled.Close, "Close") }
        }

        if (page.value == ForgeSettingsPage.Kokoro) {
            ForgeKokoroSettings(
                voices = ttsVoices,
                selectedTtsVoice = selectedTtsVoice,
                selectedTtsSpeed = selectedTtsSpeed,
                selectedTtsMode = selectedTtsMode,
                onTtsVoiceChange = onTtsVoiceChange,
                onTtsSpeedChange = onTtsSpeedChange,
                onTtsModeChange = onTtsModeChange,
            )
        } else {
            ForgeSettingsSection("Connection") { ForgeSettingsConnectionContent(state) }
            // A null session makes the ?. call yield null, which fails the comparison, so the
            // Status section appears only for a non-null session whose kind equals
            // "codex_workspace".
            if (activeSession?.kind == "codex_workspace") ForgeSettingsSection("Status") { ForgeSettingsStatusContent(activeSession) }
            ForgeSettingsSection("Input") {
                ForgeSettingsInputContent(selectedSttProvider = selectedSttProvider, onSttProviderChange = onSttProviderChange, state = state)
            }
            ForgeSettingsSection("Output") {
                // The output section gets page itself, not a callback, so its launcher row can
                // switch this dialog to the Kokoro page.
                ForgeSettingsOutputContent(
                    selectedTtsMode = selectedTtsMode,
                    onTtsModeChange = onTtsModeChange,
                    selectedTtsVoice = selectedTtsVoice,
                    selectedTtsSpeed = selectedTtsSpeed,
                    state = state,
                    page = page,
                )
            }
            // The admin block is not wrapped in ForgeSettingsSection, so it gets no section
            // heading from here.
            ForgeAdminSettings(update = state.update, onCheckUpdates = onCheckUpdates, onInstallUpdate = onInstallUpdate)
        }
    }
}
