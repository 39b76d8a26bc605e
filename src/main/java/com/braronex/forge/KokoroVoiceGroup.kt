/*
 * Renders the Kokoro text-to-speech settings page as stacked sections: one per accent group of
 * voices, then speed, then mode. The voice rows, slider and mode radios keep no state of their
 * own. Each reports a change through its callback, and the caller must pass the new value back in
 * before the marker, slider or mode moves.
 */
package com.braronex.forge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pairs an accent title with its voices so that each pair becomes one settings section.
 */
private data class KokoroVoiceGroup(
    val title: String,
    val voices: List<ForgeTtsVoice>,
)

/** The Kokoro page: voices grouped by accent with the selected one marked, speed and mode. */
@Composable
internal fun ForgeKokoroSettings(
    voices: List<ForgeTtsVoice>,
    selectedTtsVoice: String,
    selectedTtsSpeed: Float,
    selectedTtsMode: String,
    onTtsVoiceChange: (String) -> Unit,
    onTtsSpeedChange: (Float) -> Unit,
    onTtsModeChange: (String) -> Unit,
) {
    /**
     * groupBy keeps accents in first-seen order, and voices in input order within each accent, so
     * section order follows the voices list.
     */
    val groups = voices.groupBy { kokoroVoiceAccent(it.id) }.map { (title, list) -> KokoroVoiceGroup(title, list) }
    groups.forEach { group ->
        ForgeSettingsSection(group.title) {
            group.voices.forEach { voice ->
                val selected = voice.id == selectedTtsVoice
                Text(
                    "${if (selected) "● " else ""}${voice.label} (${voice.gender})",
                    modifier = Modifier.fillMaxWidth().clickable { onTtsVoiceChange(voice.id) }.padding(vertical = 4.dp),
                    color = if (selected) ForgeAccent else ForgeText,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
    /**
     * The title shows the speed to two decimals, so 1.1 reads as "1.10".
     */
    ForgeSettingsSection("Speed ${"%.2f".format(selectedTtsSpeed)}") {
        // Nine steps split 0.75..1.25 into ten intervals of 0.05, and each value still goes
        // through normalizeTtsSpeed before the callback.
        Slider(
            value = selectedTtsSpeed,
            onValueChange = { onTtsSpeedChange(normalizeTtsSpeed(it)) },
            valueRange = 0.75f..1.25f,
            steps = 9,
            colors = SliderDefaults.colors(thumbColor = ForgeAccent, activeTrackColor = ForgeAccent),
        )
    }
    /**
     * Offers the two mode values "final" and "live" under readable labels.
     */
    ForgeSettingsSection("Mode") {
        ForgeTtsModeRadio("Final", "final", selectedTtsMode, onTtsModeChange)
        ForgeTtsModeRadio("Live", "live", selectedTtsMode, onTtsModeChange)
    }
}
