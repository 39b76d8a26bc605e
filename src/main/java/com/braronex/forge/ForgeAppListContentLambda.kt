/*
 * Wraps the list content arguments in a two-argument function, so forgeAppListContent can be run
 * later given only a Composer and an Int.
 */
package com.braronex.forge

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

private class ForgeAppListContentLambda(
    private val items: List<String>,
    private val name: String,
    private val width: Dp,
    private val title: String,
    private val onItemClick: (String) -> Unit,
    private val onItemLongClick: (String) -> Unit,
    private val onItemDoubleClick: (String) -> Unit,
    private val selectedIndex: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Arguments are passed by position, so this order must match forgeAppListContent's parameters,
     * with p1 and p2 last.
     */
    override fun invoke(p1: Composer?, p2: Int?): Unit? = forgeAppListContent(
        items,
        name,
        width,
        title,
        onItemClick,
        onItemLongClick,
        onItemDoubleClick,
        selectedIndex,
        p1,
        p2,
    )
}
