/*
 * Immutable snapshot of the active session id and the list of open tabs.
 */
package com.braronex.forge

data class ForgeViewState(
    val activeSessionId: String? = null,
    val openTabs: List<String> = emptyList(),
)
