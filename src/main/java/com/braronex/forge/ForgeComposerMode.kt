package com.braronex.forge

/**
 * Hidden is one of the modes, not a separate visibility flag.
 */
enum class ForgeComposerMode {
    Compact,
    Tall,
    Full,
    Hidden,
}

/**
 * Cycles Compact to Tall to Full to Hidden and back to Compact, in declared order.
 */
fun ForgeComposerMode.next(): ForgeComposerMode = when (this) {
    ForgeComposerMode.Compact -> ForgeComposerMode.Tall
    ForgeComposerMode.Tall -> ForgeComposerMode.Full
    ForgeComposerMode.Full -> ForgeComposerMode.Hidden
    ForgeComposerMode.Hidden -> ForgeComposerMode.Compact
}
