/*
 * Immutable session record holding its id, title, kind and status as strings.
 */
package com.braronex.forge

data class ForgeSession(
    val id: String,
    val title: String,
    val kind: String,
    val status: String,
)
