/*
 * Text status of speech output and speech input, each starting as "idle".
 */
package com.braronex.forge

data class VoiceState(
    val ttsStatus: String = "idle",
    val sttStatus: String = "idle",
)
