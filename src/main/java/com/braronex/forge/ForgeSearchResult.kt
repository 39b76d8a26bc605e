/*
 * Search hit pairing a session id and sequence number with title and snippet.
 */
package com.braronex.forge

data class ForgeSearchResult(
    val sessionId: String,
    val sequence: Long,
    val title: String,
    val snippet: String,
)
