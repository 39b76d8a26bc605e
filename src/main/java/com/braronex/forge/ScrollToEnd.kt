package com.braronex.forge

import androidx.compose.foundation.ScrollState

// Animates the scroll to the bottom of the content.
internal suspend fun scrollToEnd(scrollState: ScrollState) {
    // The target is maxValue at call time; later content growth isn't followed.
    scrollState.animateScrollTo(scrollState.maxValue)
}
