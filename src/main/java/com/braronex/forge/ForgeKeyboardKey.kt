/*
 * Only label and command are required; weight defaults to 2 and icon to null.
 */
package com.braronex.forge

data class ForgeKeyboardKey(
    val label: String,
    val command: String,
    val weight: Float = 2f,
    val supText: String = "",
    val actionToken: String = "default",
    val icon: String? = null,
)
