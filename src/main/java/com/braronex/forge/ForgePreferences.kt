/*
 * Immutable user preferences for theme, speech input and output, with a default for every field.
 */
package com.braronex.forge

data class ForgePreferences(
    val theme: String = "forge-dark",
    val ttsEnabled: Boolean = true,
    val sttEnabled: Boolean = true,
    val sttProvider: String = "whisper",
    val ttsVoice: String = "af_heart",
    val ttsSpeed: Float = 1f,
    val ttsMode: String = "final",
)
