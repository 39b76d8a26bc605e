/*
 * Draws the parts of the Forge screen: the tab strip, the transcript, the prompt composer, the
 * bottom controls, the listening mark and a titled list used on the settings pages. Each
 * composable reads only the ForgeUiState or the plain values it is given and reports taps through
 * callbacks, so all state stays with the caller. The last two functions wrap ForgeAppList and
 * ForgeComposer as plain functions that take a Composer and an Int. The ForgeAppListContentLambda
 * and ForgeAppComposerContentLambda classes call them.
 */
package com.braronex.forge

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One tab per session, the active one marked, and a "+" for a new tab. */
@Composable
fun ForgeTabStrip(state: ForgeUiState, onCreateCodexTab: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ForgePanel).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row takes the width the "+" button leaves and scrolls sideways, so
        // many tabs never push the button off the strip.
        Row(modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            state.sessions.forEach { session ->
                val active = session.id == state.activeSessionId
                // The active tab is the one whose id equals activeSessionId. When activeSessionId
                // is null or matches no session, every tab is drawn muted. The first padding sits
                // outside the rounded background and so spaces the tabs apart; the second sits
                // inside it.
                Text(
                    session.title,
                    modifier = Modifier
                        .testTag("forge-tab-${session.id}")
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .background(if (active) ForgeAccent else ForgeKeyMuted, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (active) ForgeOnAccent else ForgeMuted,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        // The button only calls back; naming and creating the new tab is left to the caller.
        IconButton(onClick = onCreateCodexTab, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Filled.Add, contentDescription = "Tabs", tint = ForgeAccent)
        }
    }
}

/** The active session's transcript, kept scrolled to its end, or the connection message. */
@Composable
fun ForgeCodexCanvas(
    state: ForgeUiState,
    modifier: Modifier = Modifier,
    onDictate: (String) -> Unit,
    onReadAloud: (TranscriptItem) -> Unit,
) {
    val scrollState = rememberScrollState()
    // Keyed on the number of transcript items, so the scroll to the end runs again only when items
    // are added or removed, not when an item's text changes.
    LaunchedEffect(state.transcript.size) { scrollToEnd(scrollState) }
    Column(
        modifier = modifier.fillMaxWidth().background(ForgeBackground).verticalScroll(scrollState).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With no transcript yet, the connection message takes its place. Once any item exists,
        // the message is no longer shown here.
        if (state.transcript.isEmpty()) {
            Text(state.connectionMessage, color = ForgeMuted, fontSize = 13.sp)
        }
        state.transcript.forEach { item ->
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.role, color = ForgeDim, fontSize = 10.sp)
                    Text(item.text, color = ForgeText, fontSize = 13.sp)
                }
                IconButton(onClick = { onReadAloud(item) }, modifier = Modifier.size(28.dp)) {
                    // The item's sequence goes into the description, so each row's buttons carry
                    // distinct labels, for example "Read aloud 7" and "Dictate 7".
                    ForgeSmallIcon(Icons.Filled.PlayArrow, "Read aloud ${item.sequence}")
                }
                IconButton(onClick = { onDictate(item.text) }, modifier = Modifier.size(28.dp)) {
                    ForgeSmallIcon(Icons.Filled.Edit, "Dictate ${item.sequence}")
                }
            }
        }
    }
}

/** The draft typed on the app's keyboard, the partial transcript, the mic toggle and speak. */
@Composable
fun ForgeComposer(
    value: String,
    partialTranscript: String,
    partialTranscriptIsError: Boolean,
    canSend: Boolean,
    isListening: Boolean,
    isSpeaking: Boolean,
    mode: ForgeComposerMode,
    modifier: Modifier = Modifier,
    onSpeechToggle: () -> Unit,
    onSpeak: () -> Unit,
) {
    // Compact, and any mode other than Tall or Full, gets 96dp. Tall gets 200dp, and Full takes
    // all the height the parent allows.
    val height = when (mode) {
        ForgeComposerMode.Tall -> Modifier.height(200.dp)
        ForgeComposerMode.Full -> Modifier.fillMaxHeight()
        else -> Modifier.height(96.dp)
    }
    Row(modifier = modifier.fillMaxWidth().then(height).background(ForgePanel).padding(8.dp)) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // An empty draft shows the dimmed placeholder "Prompt". Any other draft, including one
            // that is only spaces, is shown as text.
            Text(
                value.ifEmpty { "Prompt" },
                modifier = Modifier.testTag("forge-composer"),
                color = if (value.isEmpty()) ForgeDim else ForgeText,
                fontSize = 14.sp,
            )
            // A blank partial transcript takes no room. An error is shown in this same place, in
            // the error colour.
            if (partialTranscript.isNotBlank()) {
                Text(partialTranscript, color = if (partialTranscriptIsError) ForgeError else ForgeMuted, fontSize = 12.sp)
            }
        }
        Column {
            IconButton(onClick = onSpeechToggle, modifier = Modifier.size(36.dp)) {
                // The mic icon grows from 18dp to 26dp while listening, and its description
                // switches, so the same button reads as start or stop.
                Image(
                    painterResource(R.drawable.forge_key_mic),
                    contentDescription = if (isListening) "Stop listening" else "Speech to text",
                    modifier = Modifier.size(if (isListening) 26.dp else 18.dp),
                )
            }
            // The button stays enabled while speaking even when nothing can be sent, so the same
            // press can stop playback.
            TextButton(onClick = onSpeak, enabled = canSend || isSpeaking) {
                Text(if (isSpeaking) "Stop" else "Speak", color = if (isSpeaking) ForgeError else ForgeAccent, fontSize = 12.sp)
            }
        }
    }
}

/** The composer mode toggle, showing the current mode, then update check and settings. */
@Composable
fun ForgeBottomControls(
    mode: ForgeComposerMode,
    onToggleMode: () -> Unit,
    onCheckUpdates: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ForgePanel).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onToggleMode, modifier = Modifier.weight(1f)) {
            // The mode's enum name is shown as it is, for example "Composer: Tall".
            Text("Composer: ${mode.name}", color = ForgeText, fontSize = 12.sp)
        }
        IconButton(onClick = onCheckUpdates) { ForgeSmallIcon(Icons.Filled.Refresh, "Check updates") }
        IconButton(onClick = onOpenSettings) { ForgeSmallIcon(Icons.Filled.Settings, "Settings") }
    }
}

/** The listening mark: it grows and brightens with the mic level (0 to 1). */
@Composable
fun ForgeRecordingStamp(level: Float, modifier: Modifier = Modifier) {
    // Clamped so that out-of-range levels cannot shrink or grow the mark past its bounds. Level
    // 0.5 gives 72dp at alpha 0.75, level 2 is treated as 1 (96dp, alpha 1), and a negative level
    // gives 48dp at alpha 0.5.
    val shown = level.coerceIn(0f, 1f)
    Image(
        painterResource(R.drawable.forge_mark),
        contentDescription = "Listening",
        modifier = modifier.size(48.dp + 48.dp * shown).alpha(0.5f + 0.5f * shown),
    )
}

/** A titled list; each item takes a click, a long click and a double click, and the selected one is marked. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ForgeAppList(
    items: List<String>,
    name: String,
    width: Dp,
    title: String,
    onItemClick: (String) -> Unit,
    onItemLongClick: (String) -> Unit,
    onItemDoubleClick: (String) -> Unit,
    selectedIndex: Int,
) {
    ForgeSettingsSection(title) {
        // Tags are built from the name and the position, for example "voices-2". The callbacks get
        // the item's text, not its position, so two equal items report the same value. A
        // selectedIndex outside the list marks no item.
        items.forEachIndexed { position, item ->
            Text(
                item,
                modifier = Modifier
                    .width(width)
                    .testTag("$name-$position")
                    .combinedClickable(
                        onClick = { onItemClick(item) },
                        onLongClick = { onItemLongClick(item) },
                        onDoubleClick = { onItemDoubleClick(item) },
                    )
                    .padding(6.dp),
                color = if (position == selectedIndex) ForgeAccent else ForgeText,
                fontSize = 13.sp,
            )
        }
    }
}

/** Calls a composable with a Composer handed in by hand, as compiled composables take it. */
@Suppress("UNCHECKED_CAST")
private fun invokeForgeComposable(composer: Composer?, changed: Int?, content: @Composable () -> Unit): Unit? =
    (content as (Composer?, Int) -> Unit?)(composer, changed ?: 0)

/**
 * Builds no UI of its own: it hands ForgeAppList's call to invokeForgeComposable with the Composer
 * and Int it was given. A null Int is passed on as 0.
 */
internal fun forgeAppListContent(
    items: List<String>,
    name: String,
    width: Dp,
    title: String,
    onItemClick: (String) -> Unit,
    onItemLongClick: (String) -> Unit,
    onItemDoubleClick: (String) -> Unit,
    selectedIndex: Int,
    composer: Composer?,
    changed: Int?,
): Unit? = invokeForgeComposable(composer, changed) {
    ForgeAppList(items, name, width, title, onItemClick, onItemLongClick, onItemDoubleClick, selectedIndex)
}

/** ForgeComposer with the arguments that ForgeAppComposerContentLambda captures. */
internal fun forgeAppComposerContent(
    value: String,
    partialTranscript: String,
    partialTranscriptIsError: Boolean,
    canSend: Boolean,
    isListening: Boolean,
    isSpeaking: Boolean,
    mode: ForgeComposerMode,
    modifier: Modifier,
    onSpeechToggle: () -> Unit,
    onSpeak: () -> Unit,
    changed: Int,
    defaultMask: Int,
    composer: Composer?,
    changed1: Int?,
): Unit? = invokeForgeComposable(composer, changed1) {
    // Only changed1 reaches the call. The changed and defaultMask arguments are not passed on, and
    // the modifier is passed through as given.
    ForgeComposer(
        value = value,
        partialTranscript = partialTranscript,
        partialTranscriptIsError = partialTranscriptIsError,
        canSend = canSend,
        isListening = isListening,
        isSpeaking = isSpeaking,
        mode = mode,
        modifier = modifier,
        onSpeechToggle = onSpeechToggle,
        onSpeak = onSpeak,
    )
}
