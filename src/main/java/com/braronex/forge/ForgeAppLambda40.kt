package com.braronex.forge

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

/**
 * Captures every argument of the list content so it can be called later with only a Composer and
 * an Int.
 */
private class ForgeAppLambda40(
    private val items: List<String>,
    private val name: String,
    private val width: Dp,
    private val title: String,
    private val onFirst: (String) -> Unit,
    private val onSecond: (String) -> Unit,
    private val onThird: (String) -> Unit,
    private val index: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * The captured values go first, then both call arguments, unchanged and in order.
     */
    override fun invoke(p1: Composer?, p2: Int?): Unit? = forgeAppListContent(
        items,
        name,
        width,
        title,
        onFirst,
        onSecond,
        onThird,
        index,
        p1,
        p2,
    )
}
