package com.braronex.forge

import androidx.compose.foundation.gestures.PressGestureScope

// Fire once immediately, then keep repeating while the key is held until release.
suspend fun PressGestureScope.handleKeyPress(
    onKeyPress: (ForgeKeyboardKey) -> Unit,
    key: ForgeKeyboardKey,
) {
    // Immediate first press; repeats begin only after the 320 ms initial delay.
    onKeyPress(key)
    holdKeyUntilRelease(onKeyPress, key)
}
