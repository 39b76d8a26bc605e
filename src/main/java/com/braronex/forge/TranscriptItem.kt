/*
 * One transcript entry: its sequence number, its role text and its message text.
 */
package com.braronex.forge

data class TranscriptItem(
    val sequence: Long,
    val role: String,
    val text: String,
)
