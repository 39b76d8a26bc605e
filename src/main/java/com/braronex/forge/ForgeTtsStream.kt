package com.braronex.forge

// Describes a TTS audio stream and the socket to read it from.
data class ForgeTtsStream(
    val streamId: String,
    val status: String,
    val format: String,
    val sampleRate: Int,
    val channels: Int,
    val socketUrl: String,
    val expiresAt: Long?,
)
