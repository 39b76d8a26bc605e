/*
 * One file's diff: unifiedDiff may be null, and tooLarge is a separate flag.
 */
package com.braronex.forge

data class ForgeDiff(
    val diffId: String,
    val path: String,
    val tooLarge: Boolean,
    val unifiedDiff: String?,
)
