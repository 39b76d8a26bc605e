/*
 * Wraps the composer content arguments in a two-argument function, so forgeAppComposerContent can
 * be run later given only a Composer and an Int.
 */
package com.braronex.forge

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * All twelve constructor values are fixed at creation, and every invoke reuses them, so new text
 * or flags need a new instance.
 */
private class ForgeAppComposerContentLambda(
    private val value: String,
    private val partialTranscript: String,
    private val partialTranscriptIsError: Boolean,
    private val canSend: Boolean,
    private val isListening: Boolean,
    private val isSpeaking: Boolean,
    private val mode: ForgeComposerMode,
    private val modifier: Modifier,
    private val onSpeechToggle: () -> Unit,
    private val onSpeak: () -> Unit,
    private val changed: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Passes p1 as composer and p2 as changed1, passes the captured changed and defaultMask
     * through as they are, and returns whatever forgeAppComposerContent returns.
     */
    override fun invoke(p1: Composer?, p2: Int?): Unit? = forgeAppComposerContent(
        value = value,
        partialTranscript = partialTranscript,
        partialTranscriptIsError = partialTranscriptIsError,
        canSend = canSend,
        isListening = isListening,
        isSpeaking = isSpeaking,
        mode = mode,
        modifier = modifier,
        onSpeechToggle = onSpeechToggle,
        onSpeak = onSpeak,
        changed = changed,
        defaultMask = defaultMask,
        composer = p1,
        changed1 = p2,
    )
}
