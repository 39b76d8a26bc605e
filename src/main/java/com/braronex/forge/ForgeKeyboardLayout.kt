/*
 * Lists the three keyboard layouts, in the order next() cycles them.
 */
package com.braronex.forge

enum class ForgeKeyboardLayout {
    Letters,
    Symbols,
    Numbers,
}
