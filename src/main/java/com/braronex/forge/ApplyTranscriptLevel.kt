package com.braronex.forge

import androidx.compose.runtime.MutableState

/** Updates the mic level; ignored while not listening. */
internal suspend fun applyTranscriptLevel(
    level: Float,
    sttListening: MutableState<Boolean>,
    sttLevel: MutableState<Float>,
) {
    // Levels arriving after listening stops are dropped; the last value stays.
    if (sttListening.value) sttLevel.value = level
}
