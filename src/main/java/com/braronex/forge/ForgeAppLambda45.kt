package com.braronex.forge

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of the composer content, so it can be called again with only a Composer and
 * an Int.
 */
private class ForgeAppLambda45(
    private val label: String,
    private val description: String,
    private val isPrimary: Boolean,
    private val isSecondary: Boolean,
    private val isEnabled: Boolean,
    private val isActive: Boolean,
    private val mode: ForgeComposerMode,
    private val modifier: Modifier,
    private val onAction: () -> Unit,
    private val onSecondary: () -> Unit,
    private val changed: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * The captured changed and defaultMask stay fixed on every call. Only the Composer and the Int
     * vary, and the Int is passed as changed1.
     */
    override fun invoke(p1: Composer?, p2: Int?): Unit? = forgeAppComposerContent(
        label = label,
        description = description,
        isPrimary = isPrimary,
        isSecondary = isSecondary,
        isEnabled = isEnabled,
        isActive = isActive,
        mode = mode,
        modifier = modifier,
        onAction = onAction,
        onSecondary = onSecondary,
        changed = changed,
        defaultMask = defaultMask,
        composer = p1,
        changed1 = p2,
    )
}
