package com.braronex.forge

import kotlinx.coroutines.delay

// Repeats the key after an initial delay, shortening the interval down to a floor.
internal suspend fun repeatKeyPress(onKeyPress: (ForgeKeyboardKey) -> Unit, key: ForgeKeyboardKey) {
    delay(320)
    var intervalMs = 72L
    while (true) {
        onKeyPress(key)
        delay(intervalMs)
        // Steps 72, 68, … down to 28 after 11 decrements, so the interval settles exactly on 28.
        if (intervalMs > 28L) {
            intervalMs -= 4L
        }
    }
}
