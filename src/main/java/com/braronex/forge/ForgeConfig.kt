/*
 * Holds a protocol version string, a safe-mode flag and a capability list.
 */
package com.braronex.forge

data class ForgeConfig(
    val protocolVersion: String,
    val safeMode: Boolean,
    val capabilities: List<String>,
)
