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
