package com.braronex.forge

// One available TTS voice.
data class ForgeTtsVoice(
    val id: String,
    val label: String,
    val language: String,
    val accent: String,
    val gender: String,
)
