/*
 * Repeats a key in a child coroutine until the press ends, then stops the repeat.
 */
package com.braronex.forge

import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.holdKeyUntilRelease(onKeyPress: (ForgeKeyboardKey) -> Unit, key: ForgeKeyboardKey) {
    coroutineScope {
        val repeat = launch { repeatKeyPress(onKeyPress, key) }
        try {
            tryAwaitRelease()
        } finally {
            // Runs whether the press is released or cancelled, so repeating stops with the press.
            repeat.cancel()
        }
    }
}
