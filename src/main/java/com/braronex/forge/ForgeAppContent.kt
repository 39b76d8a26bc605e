/*
 * Builds the app's single Compose screen from state holders that an outer caller owns and passes
 * in, so the class keeps no state of its own and only reads and writes those holders. Each
 * `.value` read inside `Content` subscribes that part of the UI to recomposition, and each
 * callback writes a holder or hands it to a top-level action such as `toggleSpeechCapture`,
 * `readComposerAloud` or `checkForUpdates`. A vertical column stacks the tab strip, the
 * mode-dependent canvas and composer area, an optional keyboard and the bottom controls. The
 * recording stamp and two dialogs are then layered over that column.
 */
package com.braronex.forge

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every `MutableState` parameter is shared with the caller, so writes made here, such as opening
 * the tab manager or changing the composer text, are seen by any other code holding the same
 * holder. The speech, keyboard and network actions get these same holders as arguments and update
 * them directly instead of returning values.
 */
internal class ForgeAppContent(
    private val scope: CoroutineScope,
    private val api: ForgeApiClient,
    private val context: Context,
    private val ttsPlayback: ForgeTtsPlayback,
    private val requireRuntimeMicPermission: Boolean,
    private val sttCapture: ForgeSttCapture,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val clipboard: ClipboardManager,
    private val state: MutableState<ForgeUiState>,
    private val tabManagerOpen: MutableState<Boolean>,
    private val composerMode: MutableState<ForgeComposerMode>,
    private val composer: MutableState<String>,
    private val ttsJob: MutableState<Job?>,
    private val sttPartial: MutableState<String>,
    private val sttPartialIsError: MutableState<Boolean>,
    private val sttListening: MutableState<Boolean>,
    private val sttJob: MutableState<Job?>,
    private val stopSpeechCapture: MutableState<() -> Unit>,
    private val sttLevel: MutableState<Float>,
    private val keyboardVisible: MutableState<Boolean>,
    private val keyboardLayout: MutableState<ForgeKeyboardLayout>,
    private val settingsOpen: MutableState<Boolean>,
) {
    /**
     * The layout is rebuilt from the current holder values on each recomposition. Which children
     * appear depends on `composerMode`, `keyboardVisible`, `sttListening`, `settingsOpen` and
     * `tabManagerOpen`.
     */
    @Composable
    fun Content() {
        // The outer `Box` has no system-bar padding, so overlays aligned in it, like the centered
        // recording stamp, are placed against the full screen rather than the padded column.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The status-bar and navigation-bar insets apply only to this column, which keeps the
            // tab strip and bottom controls out of the system bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The UI state is read once here and reused by the column's children, while the
                // dialogs below read `state.value` themselves.
                val currentState = state.value
                // Tapping the create action on the strip does not create a tab; it only opens the
                // tab manager dialog, whose `onCreateTab` does the creation.
                ForgeTabStrip(
                    state = currentState,
                    onCreateCodexTab = { tabManagerOpen.value = true },
                )

                // Three layouts are chosen by mode: `Hidden` shows only the canvas, `Full` shows
                // only the composer, and any other mode shows both, with the canvas taking the
                // spare height.
                when (composerMode.value) {
                    ForgeComposerMode.Hidden -> {
                        // `onDictate` appends dictated text to the composer with one space,
                        // dropping blank parts. For example, composer "hello " plus "world"
                        // becomes "hello world", and an empty composer plus "world" gives just
                        // "world" with no leading space. The dictated text itself is not trimmed.
                        ForgeCodexCanvas(
                            state = currentState,
                            modifier = Modifier.weight(1f),
                            onDictate = { text ->
                                composer.value = listOf(composer.value.trim(), text)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" ")
                            },
                            onReadAloud = { item ->
                                readTranscriptAloud(
                                    scope = scope,
                                    ttsJob = ttsJob,
                                    ttsPlayback = ttsPlayback,
                                    state = state,
                                    item = item,
                                )
                            },
                        )
                    }
                    // In `Full` mode the composer gets `weight(1f)`, so it fills all height left
                    // between the tab strip and whatever sits below it.
                    ForgeComposerMode.Full -> {
                        // `canSend` is true only for non-blank text, so whitespace-only input
                        // counts as empty. `isSpeaking` is derived from whether a TTS job is
                        // stored in `ttsJob`, not from a separate flag.
                        ForgeComposer(
                            value = composer.value,
                            partialTranscript = sttPartial.value,
                            partialTranscriptIsError = sttPartialIsError.value,
                            canSend = composer.value.isNotBlank(),
                            isListening = sttListening.value,
                            isSpeaking = ttsJob.value != null,
                            mode = composerMode.value,
                            modifier = Modifier.weight(1f),
                            onSpeechToggle = {
                                toggleSpeechCapture(
                                    requireRuntimeMicPermission = requireRuntimeMicPermission,
                                    context = context,
                                    micPermissionLauncher = micPermissionLauncher,
                                    isListening = sttListening,
                                    sttJob = sttJob,
                                    stopSpeechCapture = stopSpeechCapture,
                                    partialTranscript = sttPartial,
                                    partialTranscriptIsError = sttPartialIsError,
                                    state = state,
                                    scope = scope,
                                    sttLevel = sttLevel,
                                    sttCapture = sttCapture,
                                    composer = composer,
                                )
                            },
                            onSpeak = {
                                readComposerAloud(
                                    composer = composer,
                                    scope = scope,
                                    ttsJob = ttsJob,
                                    ttsPlayback = ttsPlayback,
                                    state = state,
                                )
                            },
                        )
                    }
                    else -> {
                        // This branch duplicates the `Hidden` canvas, including the same dictation
                        // join, so a change to either copy must be made in both.
                        ForgeCodexCanvas(
                            state = currentState,
                            modifier = Modifier.weight(1f),
                            onDictate = { text ->
                                composer.value = listOf(composer.value.trim(), text)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" ")
                            },
                            onReadAloud = { item ->
                                readTranscriptAloud(
                                    scope = scope,
                                    ttsJob = ttsJob,
                                    ttsPlayback = ttsPlayback,
                                    state = state,
                                    item = item,
                                )
                            },
                        )
                        // With no weight modifier, the composer here takes only its natural height
                        // below the weighted canvas. Its callbacks pass the same shared holders as
                        // the `Full` branch.
                        ForgeComposer(
                            value = composer.value,
                            partialTranscript = sttPartial.value,
                            partialTranscriptIsError = sttPartialIsError.value,
                            canSend = composer.value.isNotBlank(),
                            isListening = sttListening.value,
                            isSpeaking = ttsJob.value != null,
                            mode = composerMode.value,
                            onSpeechToggle = {
                                toggleSpeechCapture(
                                    requireRuntimeMicPermission = requireRuntimeMicPermission,
                                    context = context,
                                    micPermissionLauncher = micPermissionLauncher,
                                    isListening = sttListening,
                                    sttJob = sttJob,
                                    stopSpeechCapture = stopSpeechCapture,
                                    partialTranscript = sttPartial,
                                    partialTranscriptIsError = sttPartialIsError,
                                    state = state,
                                    scope = scope,
                                    sttLevel = sttLevel,
                                    sttCapture = sttCapture,
                                    composer = composer,
                                )
                            },
                            onSpeak = {
                                readComposerAloud(
                                    composer = composer,
                                    scope = scope,
                                    ttsJob = ttsJob,
                                    ttsPlayback = ttsPlayback,
                                    state = state,
                                )
                            },
                        )
                    }
                }

                // The keyboard appears only when it is toggled on and the composer is not hidden,
                // so switching to `Hidden` removes it without clearing `keyboardVisible`. It
                // reappears when the mode changes back.
                if (keyboardVisible.value && composerMode.value != ForgeComposerMode.Hidden) {
                    // The key rows come from the chosen layout combined with whether the active
                    // session is a terminal. Each key press is forwarded together with every
                    // speech, composer, API and clipboard holder, since `sendKeyboardInput` may
                    // act on any of them.
                    ForgeKeyboard(
                        layout = forgeKeyboardRows(
                            keyboardLayout.value,
                            activeSessionIsTerminal(currentState)
                        ),
                        onKey = { key ->
                            sendKeyboardInput(
                                key = key,
                                keyboardLayout = keyboardLayout,
                                requireRuntimeMicPermission = requireRuntimeMicPermission,
                                context = context,
                                micPermissionLauncher = micPermissionLauncher,
                                sttListening = sttListening,
                                sttJob = sttJob,
                                stopSpeechCapture = stopSpeechCapture,
                                sttPartial = sttPartial,
                                sttPartialIsError = sttPartialIsError,
                                state = state,
                                scope = scope,
                                sttLevel = sttLevel,
                                sttCapture = sttCapture,
                                composer = composer,
                                api = api,
                                clipboard = clipboard,
                            )
                        },
                    )
                }

                // The mode toggle advances `composerMode` with `next()`, and that one write drives
                // the `when` above and the keyboard condition. The update check here calls the
                // same action as the one in the settings dialog.
                ForgeBottomControls(
                    mode = composerMode.value,
                    onToggleMode = { composerMode.value = composerMode.value.next() },
                    onCheckUpdates = {
                        checkForUpdates(
                            scope = scope,
                            state = state,
                            api = api,
                        )
                    },
                    onOpenSettings = { settingsOpen.value = true },
                )
            }
            // The stamp is drawn after the column inside the `Box`, so it sits on top of the
            // content while listening. It recomposes as `sttLevel` changes.
            if (sttListening.value) {
                ForgeRecordingStamp(
                    level = sttLevel.value,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The dialog is shown for as long as `settingsOpen` is true, and its dismiss callback
            // is the only place in this class that sets the flag back to false.
            if (settingsOpen.value) {
                // The three TTS setters share `updateTtsPreferences` and differ only in the
                // lambda, which copies the current preferences with a single field replaced. For
                // example, changing speed keeps the stored voice and mode.
                ForgeSettingsDialog(
                    state = state.value,
                    onDismiss = { settingsOpen.value = false },
                    onCheckUpdates = {
                        checkForUpdates(
                            scope = scope,
                            state = state,
                            api = api,
                        )
                    },
                    onInstallUpdate = { info ->
                        installUpdate(
                            scope = scope,
                            state = state,
                            context = context,
                            update = info,
                        )
                    },
                    onSetSttProvider = { provider ->
                        setSttProvider(
                            scope = scope,
                            state = state,
                            api = api,
                            provider = provider,
                        )
                    },
                    onSetTtsVoice = { voice ->
                        updateTtsPreferences(scope, state, api) { it.copy(ttsVoice = voice) }
                    },
                    onSetTtsSpeed = { speed ->
                        updateTtsPreferences(scope, state, api) { it.copy(ttsSpeed = speed) }
                    },
                    onSetTtsMode = { ttsMode ->
                        updateTtsPreferences(scope, state, api) { it.copy(ttsMode = ttsMode) }
                    },
                )
            }
            // `tabManagerOpen` is set by the tab strip and cleared by dismiss here. It is also
            // passed to `createCodexTab`, so that action can change whether the dialog stays open.
            if (tabManagerOpen.value) {
                // Closing a tab passes only the session id, leaving the network call and the state
                // change to `closeTab`.
                ForgeTabManagerDialog(
                    state = state.value,
                    onDismiss = { tabManagerOpen.value = false },
                    onCreateTab = {
                        createCodexTab(
                            scope = scope,
                            state = state,
                            api = api,
                            tabManagerOpen = tabManagerOpen,
                        )
                    },
                    onCloseTab = { sessionId ->
                        closeTab(
                            scope = scope,
                            api = api,
                            state = state,
                            sessionId = sessionId,
                        )
                    },
                )
            }
        }
    }
}
