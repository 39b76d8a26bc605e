/*
 * Pairs a file path and status with an optional diff id and a too-large flag.
 */
package com.braronex.forge

data class ChangedFile(
    val path: String,
    val status: String,
    val diffId: String?,
    val tooLarge: Boolean,
)
