/*
 * Five phases, with AuthDenied kept separate from the general Error state.
 */
package com.braronex.forge

enum class ConnectionPhase {
    Disconnected,
    Connecting,
    Connected,
    AuthDenied,
    Error,
}
