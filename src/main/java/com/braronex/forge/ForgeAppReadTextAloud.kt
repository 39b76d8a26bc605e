/*
 * Runs a text-to-speech status string through ForgeReducer as a TtsStatus event and stores the
 * reduced UI state back into state.
 */
package com.braronex.forge

import androidx.compose.runtime.MutableState

internal fun forgeAppReadTextAloud(
    status: String,
    state: MutableState<ForgeUiState>,
) {
    state.value = ForgeReducer.reduce(state.value, ForgeEvent.TtsStatus(status))
}
