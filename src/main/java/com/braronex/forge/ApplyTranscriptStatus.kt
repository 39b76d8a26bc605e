package com.braronex.forge

import androidx.compose.runtime.MutableState

/** Reflects speech-engine status in the status line. */
internal suspend fun applyTranscriptStatus(
    status: String,
    state: MutableState<ForgeUiState>,
) {
    // Applied whatever the listening state, unlike level and partial updates.
    state.value = ForgeReducer.reduce(state.value, ForgeEvent.SttStatus(status))
}
