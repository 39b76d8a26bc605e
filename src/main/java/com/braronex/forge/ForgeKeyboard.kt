/*
 * Describes the on-screen keyboard as plain data. forgeKeyboardRows picks three editor rows for
 * the chosen layout and places them between a toolbar row and a bottom row of backspace, space and
 * enter. Each key carries a label, an action string, an optional width weight, a style token, and
 * optionally an icon or superscript. The action string is either a named action or "type:"
 * followed by the literal text. Keys with the "spacer" action and token only take up width, to
 * indent or center a row. next() cycles the layouts, and the toolbar's cycle key shows the icon of
 * the layout next() would switch to.
 */
package com.braronex.forge

/**
 * Wraps around, so three calls starting from Letters return to Letters.
 */
fun ForgeKeyboardLayout.next(): ForgeKeyboardLayout = when (this) {
    ForgeKeyboardLayout.Letters -> ForgeKeyboardLayout.Symbols
    ForgeKeyboardLayout.Symbols -> ForgeKeyboardLayout.Numbers
    ForgeKeyboardLayout.Numbers -> ForgeKeyboardLayout.Letters
}

fun defaultForgeKeyboardRows(): List<List<ForgeKeyboardKey>> =
    forgeKeyboardRows(ForgeKeyboardLayout.Letters)

/**
 * Every editor builder returns three rows, so the result is always five rows: toolbar, three
 * editor rows, bottom. showTerminalControls changes only the toolbar.
 */
fun forgeKeyboardRows(
    layout: ForgeKeyboardLayout,
    showTerminalControls: Boolean = false,
): List<List<ForgeKeyboardKey>> {
    val editorRows = when (layout) {
        ForgeKeyboardLayout.Letters -> letterRows()
        ForgeKeyboardLayout.Symbols -> symbolRows()
        ForgeKeyboardLayout.Numbers -> numberRows()
    }
    return listOf(toolbarKeys(layout, showTerminalControls)) + editorRows + listOf(bottomKeys())
}

/**
 * Total weight is 18 either way: the arrow pad adds 2 and the trailing spacer drops from 4 to 2,
 * so toggling terminal controls leaves the other toolbar keys at the same widths.
 */
private fun toolbarKeys(layout: ForgeKeyboardLayout, showTerminalControls: Boolean): List<ForgeKeyboardKey> =
    buildList {
        add(ForgeKeyboardKey("", "spacer", weight = 2f, actionToken = "spacer"))
        add(ForgeKeyboardKey("", "cycle-layout", weight = 2f, actionToken = "muted", icon = cycleIcon(layout)))
        add(ForgeKeyboardKey("", "shift", weight = 2f, icon = "shift"))
        if (showTerminalControls) {
            add(ForgeKeyboardKey("", "arrow-pad", weight = 2f, icon = "arrow-pad"))
        }
        add(ForgeKeyboardKey("", "paste", weight = 2f, actionToken = "accent", icon = "paste"))
        add(ForgeKeyboardKey("", "paragraph", weight = 2f, actionToken = "muted", icon = "paragraph"))
        add(ForgeKeyboardKey("/", "type:/", weight = 2f))
        add(ForgeKeyboardKey("\\", "type:\\", weight = 2f))
        add(ForgeKeyboardKey("", "spacer", weight = if (showTerminalControls) 2f else 4f, actionToken = "spacer"))
    }

private fun cycleIcon(layout: ForgeKeyboardLayout): String = when (layout) {
    ForgeKeyboardLayout.Letters -> "symbols"
    ForgeKeyboardLayout.Symbols -> "numbers"
    ForgeKeyboardLayout.Numbers -> "letters"
}

/**
 * The top row shows digits 1 to 0 as superscripts over q to p. The two lower rows are flanked by
 * spacers of weight 1 to indent them.
 */
private fun letterRows(): List<List<ForgeKeyboardKey>> = listOf(
    listOf(
        ForgeKeyboardKey("q", "type:q", supText = "1"),
        ForgeKeyboardKey("w", "type:w", supText = "2"),
        ForgeKeyboardKey("e", "type:e", supText = "3"),
        ForgeKeyboardKey("r", "type:r", supText = "4"),
        ForgeKeyboardKey("t", "type:t", supText = "5"),
        ForgeKeyboardKey("y", "type:y", supText = "6"),
        ForgeKeyboardKey("u", "type:u", supText = "7"),
        ForgeKeyboardKey("i", "type:i", supText = "8"),
        ForgeKeyboardKey("o", "type:o", supText = "9"),
        ForgeKeyboardKey("p", "type:p", supText = "0"),
    ),
    listOf(
        ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer"),
        ForgeKeyboardKey("a", "type:a"),
        ForgeKeyboardKey("s", "type:s"),
        ForgeKeyboardKey("d", "type:d"),
        ForgeKeyboardKey("f", "type:f"),
        ForgeKeyboardKey("g", "type:g"),
        ForgeKeyboardKey("h", "type:h"),
        ForgeKeyboardKey("j", "type:j"),
        ForgeKeyboardKey("k", "type:k"),
        ForgeKeyboardKey("l", "type:l"),
        ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer"),
    ),
    listOf(
        ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer"),
        ForgeKeyboardKey(",", "type:,"),
        ForgeKeyboardKey("z", "type:z"),
        ForgeKeyboardKey("x", "type:x"),
        ForgeKeyboardKey("c", "type:c"),
        ForgeKeyboardKey("v", "type:v"),
        ForgeKeyboardKey("b", "type:b"),
        ForgeKeyboardKey("n", "type:n"),
        ForgeKeyboardKey("m", "type:m"),
        ForgeKeyboardKey(".", "type:."),
        ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer"),
    ),
)

/**
 * Rows 1 and 3 hold ten symbols each. Row 2 holds nine, so it gets a spacer of weight 1 at each
 * end.
 */
private fun symbolRows(): List<List<ForgeKeyboardKey>> {
    val row1 = listOf("!", "@", "#", "$", "%", "^", "&", "*", "=", "|")
        .map { literalKey(it) }
    val row2 = listOf("_", "-", "+", "(", ")", "[", "]", "{", "}")
        .map { literalKey(it) }
    val row3 = listOf("/", "\\", "'", "\"", "`", "~", ".", ",", "?", ":")
        .map { literalKey(it) }
    return listOf(
        row1,
        listOf(ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer")) +
            row2 + listOf(ForgeKeyboardKey("", "spacer", weight = 1f, actionToken = "spacer")),
        row3,
    )
}

/**
 * Leading and trailing spacers sum to 10 in both digit rows. The second row's 6/4 split shifts it
 * one unit right of the first row's 5/5. The third row is filler so this layout still has three
 * editor rows.
 */
private fun numberRows(): List<List<ForgeKeyboardKey>> = listOf(
    centeredRow(listOf("1", "2", "3", "4", "5"), leadingSpace = 5f, trailingSpace = 5f),
    centeredRow(listOf("6", "7", "8", "9", "0"), leadingSpace = 6f, trailingSpace = 4f),
    reservedRow(),
)

private fun centeredRow(values: List<String>, leadingSpace: Float, trailingSpace: Float): List<ForgeKeyboardKey> =
    listOf(ForgeKeyboardKey("", "spacer", weight = leadingSpace, actionToken = "spacer")) +
        values.map(::literalKey) +
        listOf(ForgeKeyboardKey("", "spacer", weight = trailingSpace, actionToken = "spacer"))

private fun reservedRow(): List<ForgeKeyboardKey> =
    listOf(ForgeKeyboardKey("", "spacer", weight = 20f, actionToken = "spacer"))

/**
 * Weights 2, 6 and 2 make space as wide as backspace and enter combined. Enter shows the "send"
 * icon.
 */
private fun bottomKeys(): List<ForgeKeyboardKey> = listOf(
    ForgeKeyboardKey("", "backspace", weight = 2f, actionToken = "muted", icon = "backspace"),
    ForgeKeyboardKey("Space", "space", weight = 6f),
    ForgeKeyboardKey("", "enter", weight = 2f, actionToken = "accent", icon = "send"),
)

/**
 * The label and the typed text are the same string. For example, "%" gives the action "type:%".
 */
private fun literalKey(value: String): ForgeKeyboardKey =
    ForgeKeyboardKey(value, "type:$value")
