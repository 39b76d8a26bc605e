package com.braronex.forge

/**
 * Private, so only this file can use this pairing of a title with voices.
 */
private data class KokoroVoiceGroup(
    val title: String,
    val voices: List<ForgeTtsVoice>,
)
