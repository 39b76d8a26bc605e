/*
 * Immutable snapshot of the update-check status text, the latest update found, and whether an
 * install is running.
 */
package com.braronex.forge

data class ForgeUpdateState(
    val status: String = "No update check has run.",
    val latest: ForgeUpdateInfo? = null,
    val installing: Boolean = false,
)
