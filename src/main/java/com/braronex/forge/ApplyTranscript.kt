package com.braronex.forge

import androidx.compose.runtime.MutableState

/** Applies a streaming speech transcript. While listening, a non-blank partial replaces the shown
 *  partial and clears its error flag; a "heard …" status is always reduced into the UI state. */
internal suspend fun applyTranscript(
    partial: String,
    sttListening: MutableState<Boolean>,
    sttPartial: MutableState<String>,
    sttPartialIsError: MutableState<Boolean>,
    state: MutableState<ForgeUiState>,
) {
    if (sttListening.value) {
        // A blank partial leaves the previous text shown.
        partial.trim().takeIf { it.isNotBlank() }?.let {
            sttPartial.value = it
            sttPartialIsError.value = false
        }
    }

    // Runs even when not listening. Takes the first 24 raw characters before trimming, so a blank
    // partial yields just "heard".
    state.value = ForgeReducer.reduce(
        state.value,
        ForgeEvent.SttStatus(("heard " + partial.take(24)).trim()),
    )
}
