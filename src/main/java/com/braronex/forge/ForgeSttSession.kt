package com.braronex.forge

// Describes a speech transcription session and the socket that takes its PCM.
data class ForgeSttSession(
    val sessionUid: String,
    val providerSessionId: String,
    val status: String,
    val provider: String,
    val model: String,
    val language: String,
    val latencyMode: String,
    val transport: String,
    val format: String,
    val sampleRate: Int,
    val channels: Int,
    val socketUrl: String,
    val expiresAt: Long?,
)
