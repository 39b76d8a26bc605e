/*
 * Draws the app's own keyboard and turns each key's command into one effect: a layout change, a
 * mic toggle, raw input for a terminal session, or an edit or send of the prompt draft.
 * ForgeKeyboard lays the rows out and ForgeKey picks each key's colours, icon and tag. A press
 * goes through handleKeyPress to the onKey callback, which the caller links to sendKeyboardInput.
 * Terminal sends share one Mutex, so each key's send and the replay reload after it finish before
 * the next key's send starts.
 */
package com.braronex.forge

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Draws the rows as given, each key by its weight; a press fires and repeats while held. */
@Composable
fun ForgeKeyboard(layout: List<List<ForgeKeyboardKey>>, onKey: (ForgeKeyboardKey) -> Unit) {
    // Read through updated state, so a press handler set up earlier still calls the newest onKey.
    // The pointerInput can then stay keyed on the key alone, and its gesture handling is not
    // restarted on every recomposition.
    val currentOnKey by rememberUpdatedState(onKey)
    Column(
        modifier = Modifier.fillMaxWidth().background(ForgeBackground).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        layout.forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { key ->
                    if (key.actionToken == "spacer") {
                        // A key whose actionToken is "spacer" draws only empty space of its weight
                        // and takes no presses.
                        Spacer(Modifier.weight(key.weight))
                    } else {
                        ForgeKey(key, Modifier.weight(key.weight)) { currentOnKey(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ForgeKey(key: ForgeKeyboardKey, modifier: Modifier, onKey: (ForgeKeyboardKey) -> Unit) {
    // "accent" and "muted" pick their own colour pairs; any other token, including an empty one,
    // gets the panel look.
    val (background, content) = when (key.actionToken) {
        "accent" -> ForgeAccent to ForgeOnAccent
        "muted" -> ForgeKeyMuted to ForgeMuted
        else -> ForgePanel to ForgeText
    }
    // pointerInput is keyed on the key, so the tap detector restarts only when this position shows
    // a different key. The tag uses the command, for example "forge-key-enter".
    Box(
        modifier = modifier
            .fillMaxHeight()
            .background(background, RoundedCornerShape(6.dp))
            .testTag("forge-key-${key.command}")
            .pointerInput(key) { detectTapGestures(onPress = { handleKeyPress(onKey, key) }) },
        contentAlignment = Alignment.Center,
    ) {
        val icon = key.icon
        // A key with an icon shows the drawable and the icon's name instead of its label. A key
        // without one shows only its label.
        if (icon != null) {
            // The placeholder art is a plain shape, so the icon's name goes under it.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The command serves as the image's description.
                Image(painterResource(forgeKeyIcon(icon)), contentDescription = key.command, modifier = Modifier.size(16.dp))
                Text(icon, color = content, fontSize = 8.sp)
            }
        } else {
            Text(key.label, color = content, fontSize = 15.sp)
        }
        // The small superscript text is drawn in the top end corner only when it is not empty.
        if (key.supText.isNotEmpty()) {
            Text(key.supText, modifier = Modifier.align(Alignment.TopEnd).padding(end = 3.dp), color = ForgeDim, fontSize = 8.sp)
        }
    }
}

/**
 * Maps a key's icon name to a drawable. Any name not listed, "mic" among them, falls back to the
 * mic drawable.
 */
private fun forgeKeyIcon(icon: String): Int = when (icon) {
    "arrow-pad" -> R.drawable.forge_key_arrow_pad
    "backspace" -> R.drawable.forge_key_backspace
    "letters" -> R.drawable.forge_key_letters
    "numbers" -> R.drawable.forge_key_numbers
    "symbols" -> R.drawable.forge_key_symbols
    "paragraph" -> R.drawable.forge_key_paragraph
    "paste" -> R.drawable.forge_key_paste
    "send" -> R.drawable.forge_key_send
    "shift" -> R.drawable.forge_key_shift
    else -> R.drawable.forge_key_mic
}

/** The terminal calls take this fair lock in turn, so keys and the replays after them come in the order typed. */
private val terminalInputLock = Mutex()

/**
 * Applies one key: to the draft, or, while a terminal session is active, as raw terminal input.
 * Enter sends the draft to the active session as a prompt.
 */
fun sendKeyboardInput(
    key: ForgeKeyboardKey,
    keyboardLayout: MutableState<ForgeKeyboardLayout>,
    requireRuntimeMicPermission: Boolean,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    sttListening: MutableState<Boolean>,
    sttJob: MutableState<Job?>,
    stopSpeechCapture: MutableState<() -> Unit>,
    sttPartial: MutableState<String>,
    sttPartialIsError: MutableState<Boolean>,
    state: MutableState<ForgeUiState>,
    scope: CoroutineScope,
    sttLevel: MutableState<Float>,
    sttCapture: ForgeSttCapture,
    composer: MutableState<String>,
    api: ForgeApiClient,
    clipboard: ClipboardManager,
) {
    // These three commands act the same whatever session is active, and they return before the
    // terminal check. A spacer does nothing, cycle-layout moves to the next layout, and mic starts
    // or stops speech capture.
    when (key.command) {
        "spacer" -> return
        "cycle-layout" -> return run { keyboardLayout.value = keyboardLayout.value.next() }
        "mic" -> return toggleSpeechCapture(
            requireRuntimeMicPermission, context, micPermissionLauncher, sttListening, sttJob, stopSpeechCapture,
            sttPartial, sttPartialIsError, state, scope, sttLevel, sttCapture, composer,
        )
    }
    val sessionId = state.value.activeSessionId
    // Keys go to the terminal only when the active session's kind is "terminal" and an id is set.
    // Otherwise they edit the draft.
    if (activeSessionIsTerminal(state.value) && sessionId != null) {
        // Commands with no terminal meaning, such as "shift" or an unknown command, give null and
        // are dropped here. For example, "type:a" sends "a" and "enter" sends a carriage return.
        val data = terminalInput(key.command, clipboard) ?: return
        launchForgeCall(scope, state) {
            // The lock is held across both the send and the replay reload, so the replay shown
            // after a key already includes that key.
            terminalInputLock.withLock {
                val accepted = io { api.sendTerminalInput(sessionId, data) }
                // A refused send is still recorded, with the input prefixed by "refused: ".
                reduceForge(state, ForgeEvent.TerminalAccepted(if (accepted) data else "refused: $data"))
                reduceForge(state, ForgeEvent.ReplayPageLoaded(io { forgeAppReplayLoad(api, sessionId) }))
            }
        }
        return
    }
    // Edits work on the draft as read here. Backspace on an empty draft leaves it empty, paste
    // with no clipboard text appends nothing, and "type:x" appends "x". Any other command changes
    // nothing.
    val draft = composer.value
    when (key.command) {
        "space" -> composer.value = "$draft "
        "paragraph" -> composer.value = draft + "\n"
        "backspace" -> composer.value = draft.dropLast(1)
        "paste" -> composer.value = draft + clipboard.getText()?.text.orEmpty()
        // No shift state is kept: shift flips the case of the draft's last character.
        "shift" -> composer.value = draft.dropLast(1) + draft.takeLast(1).map {
            // Flips the case of the last character only, for example "abc" becomes "abC" and "abC"
            // becomes "abc". An empty draft stays empty.
            if (it.isUpperCase()) it.lowercaseChar() else it.uppercaseChar()
        }.joinToString("")
        "enter" -> if (draft.isNotBlank() && sessionId != null) {
            // Enter sends only a draft that is not blank, and only while a session is active. The
            // draft sent is the one captured at the press.
            launchForgeCall(scope, state) {
                reduceForge(state, ForgeEvent.PromptAccepted(io { forgeAppPromptSend(api, sessionId, draft) }))
                // Clears the composer only if nothing was typed while the prompt was in flight.
                // Newer text is kept.
                if (composer.value == draft) composer.value = ""
                reduceForge(state, ForgeEvent.ReplayPageLoaded(io { forgeAppReplayLoad(api, sessionId) }))
            }
        }
        else -> if (key.command.startsWith("type:")) composer.value = draft + key.command.removePrefix("type:")
    }
}

/** Raw terminal bytes for a key: enter a return, backspace a delete, the arrow pad an up arrow. */
private fun terminalInput(command: String, clipboard: ClipboardManager): String? = when (command) {
    "space" -> " "
    "paragraph" -> "\n"
    "enter" -> "\r"
    "backspace" -> "\u007f"
    "arrow-pad" -> "\u001b[A"
    "paste" -> clipboard.getText()?.text
    else -> command.removePrefix("type:").takeIf { command.startsWith("type:") }
}
