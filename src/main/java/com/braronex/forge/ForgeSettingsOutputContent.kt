/*
 * Fills the Output section: two radio rows set the TTS mode to "final" or "live", a row shows
 * voice and speed and opens the Kokoro page by writing the shared page state, and one status line
 * follows.
 */
package com.braronex.forge

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun ForgeSettingsOutputContent(
    selectedTtsMode: String,
    onTtsModeChange: (String) -> Unit,
    selectedTtsVoice: String,
    selectedTtsSpeed: Float,
    state: ForgeUiState,
    page: MutableState<ForgeSettingsPage>,
) {
    ForgeTtsModeRadio("Final", "final", selectedTtsMode, onTtsModeChange)
    ForgeTtsModeRadio("Live", "live", selectedTtsMode, onTtsModeChange)
    ForgeKokoroLauncherRow(selectedTtsVoice, selectedTtsSpeed) { page.value = ForgeSettingsPage.Kokoro }
    Text("Text to speech: ${state.voice.ttsStatus}", color = ForgeDim, fontSize = 11.sp, maxLines = 1)
}
