/*
 * Carries the text, voice, speed and mode for one TTS playback.
 */
package com.braronex.forge

data class ForgeTtsPlaybackRequest(
    val sessionId: String,
    val turnId: String,
    val text: String,
    val voice: String = "",
    val speed: Float = 1f,
    val mode: String = "final",
)
