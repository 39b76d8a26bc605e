package com.braronex.forge

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Launch setting (an Intent extra) naming the Forge server; DEFAULT_FORGE_SERVER without it. */
const val EXTRA_FORGE_SERVER = "com.braronex.forge.SERVER"

/** Launch setting naming the update manifest; DEFAULT_FORGE_UPDATE_MANIFEST_URL without it. */
const val EXTRA_FORGE_UPDATE_MANIFEST = "com.braronex.forge.UPDATE_MANIFEST"

// In step with res/values/colors.xml.
val ForgeAccent = Color(0xFF2DD4A8)
val ForgeBackground = Color(0xFF0E1116)
val ForgePanel = Color(0xFF1A1F27)
val ForgeKeyMuted = Color(0xFF2A313C)
val ForgeOnAccent = Color(0xFF02251F)
val ForgeText = Color(0xFFE6EAF0)
val ForgeMuted = Color(0xFF9AA4B2)
val ForgeDim = Color(0xFF6B7482)
val ForgeError = Color(0xFFF87171)

/** The app's start: creates the client, the audio parts and the hoisted state, then loads. */
@Composable
fun ForgeApp() {
    val context = LocalContext.current
    val intent = (context as? Activity)?.intent
    val serverUrl = intent?.getStringExtra(EXTRA_FORGE_SERVER) ?: DEFAULT_FORGE_SERVER
    val manifestUrl = intent?.getStringExtra(EXTRA_FORGE_UPDATE_MANIFEST) ?: DEFAULT_FORGE_UPDATE_MANIFEST_URL
    val api = remember { ForgeApiClient(serverUrl, manifestUrl) }
    val ttsPlayback = remember { ForgeTtsPlayback(api) }
    val sttCapture = remember { ForgeSttCapture(api) }
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(ForgeUiState(serverUrl = normalizedServerUrl(serverUrl))) }
    val composer = remember { mutableStateOf("") }
    val sttPartial = remember { mutableStateOf("") }
    val sttPartialIsError = remember { mutableStateOf(false) }
    val sttListening = remember { mutableStateOf(false) }
    val sttJob = remember { mutableStateOf<Job?>(null) }
    val stopSpeechCapture = remember { mutableStateOf({}) }
    val sttLevel = remember { mutableStateOf(0f) }
    // A grant starts the capture that the mic press asked for.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startSpeechCapture(sttListening, sttJob, stopSpeechCapture, sttPartial, sttPartialIsError, state, scope, sttLevel, sttCapture, composer)
        }
    }
    LaunchedEffect(api) { loadForge(state, api) }
    ForgeAppContent(
        scope = scope,
        api = api,
        context = context,
        ttsPlayback = ttsPlayback,
        requireRuntimeMicPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M,
        sttCapture = sttCapture,
        micPermissionLauncher = micPermissionLauncher,
        clipboard = LocalClipboardManager.current,
        state = state,
        tabManagerOpen = remember { mutableStateOf(false) },
        composerMode = remember { mutableStateOf(ForgeComposerMode.Compact) },
        composer = composer,
        ttsJob = remember { mutableStateOf<Job?>(null) },
        sttPartial = sttPartial,
        sttPartialIsError = sttPartialIsError,
        sttListening = sttListening,
        sttJob = sttJob,
        stopSpeechCapture = stopSpeechCapture,
        sttLevel = sttLevel,
        keyboardVisible = remember { mutableStateOf(true) },
        keyboardLayout = remember { mutableStateOf(ForgeKeyboardLayout.Letters) },
        settingsOpen = remember { mutableStateOf(false) },
    ).Content()
}

/** Connects, then loads preferences, sessions, view state, the active replay and the voices. */
internal suspend fun loadForge(state: MutableState<ForgeUiState>, api: ForgeApiClient) {
    reduceForge(state, ForgeEvent.Connecting)
    runForgeCall(state) {
        reduceForge(state, ForgeEvent.ConfigLoaded(io { forgeAppConfigLoad(api) }))
        reduceForge(state, ForgeEvent.PreferencesLoaded(io { forgeAppPreferencesUpdate(api) }))
        reduceForge(state, ForgeEvent.SessionsPageLoaded(io { forgeAppSessionsLoad(api) }))
        reduceForge(state, ForgeEvent.ViewStateLoaded(io { forgeAppViewStateUpdate(api) }))
        state.value.activeSessionId?.let { id ->
            reduceForge(state, ForgeEvent.ReplayPageLoaded(io { forgeAppReplayLoad(api, id) }))
        }
        reduceForge(state, ForgeEvent.TtsVoicesLoaded(io { forgeAppTtsVoicesLoad(api) }))
    }
}

internal fun reduceForge(state: MutableState<ForgeUiState>, event: ForgeEvent) {
    state.value = ForgeReducer.reduce(state.value, event)
}

/** The client's calls block, so they run here, off the main thread. */
internal suspend fun <T> io(call: suspend () -> T): T = withContext(Dispatchers.IO) { call() }

/** Runs [block]; an auth refusal reduces to AuthDenied and any other failure to Failed. */
internal suspend fun runForgeCall(state: MutableState<ForgeUiState>, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ForgeAuthDeniedException) {
        reduceForge(state, ForgeEvent.AuthDenied)
    } catch (e: Exception) {
        reduceForge(state, ForgeEvent.Failed(e.message ?: e.javaClass.simpleName))
    }
}

internal fun launchForgeCall(scope: CoroutineScope, state: MutableState<ForgeUiState>, block: suspend () -> Unit): Job =
    scope.launch { runForgeCall(state, block) }

/** Creates "Codex N" with the lowest free N, reloads the sessions and makes the new one active. */
fun createCodexTab(
    scope: CoroutineScope,
    state: MutableState<ForgeUiState>,
    api: ForgeApiClient,
    tabManagerOpen: MutableState<Boolean>,
) = launchForgeCall(scope, state) {
    val titles = state.value.sessions.map { it.title }.toSet()
    val index = generateSequence(1) { it + 1 }.first { "Codex $it" !in titles }
    val session = io { forgeAppCodexSessionCreate(api, index) }
    reduceForge(state, ForgeEvent.SessionsPageLoaded(io { forgeAppSessionsLoad(api) }))
    showActiveSession(state, api, session.id)
    tabManagerOpen.value = false
}

/** Deletes a session; closing the active one makes the first one left active (none when none is left). */
fun closeTab(
    scope: CoroutineScope,
    api: ForgeApiClient,
    state: MutableState<ForgeUiState>,
    sessionId: String,
) = launchForgeCall(scope, state) {
    io { forgeAppSessionClose(api, sessionId) }
    val page = io { forgeAppSessionsLoad(api) }
    if (sessionId == state.value.activeSessionId) {
        reduceForge(state, ForgeEvent.SessionsLoaded(page.items))
        showActiveSession(state, api, state.value.activeSessionId)
    } else {
        reduceForge(state, ForgeEvent.SessionsPageLoaded(page))
    }
}

/** Saves [sessionId] as the active one of all the open tabs, then shows its replay, or none. */
private suspend fun showActiveSession(state: MutableState<ForgeUiState>, api: ForgeApiClient, sessionId: String?) {
    val openTabs = state.value.sessions.map { it.id }
    reduceForge(state, ForgeEvent.ViewStateLoaded(io { api.updateViewState(ForgeViewState(sessionId, openTabs)) }))
    val replay = sessionId?.let { io { forgeAppReplayLoad(api, it) } }
    reduceForge(state, ForgeEvent.ReplayPageLoaded(replay ?: PageResult(emptyList(), null)))
}

/** A raw terminal session takes keys as terminal input rather than as a prompt draft. */
fun activeSessionIsTerminal(state: ForgeUiState): Boolean =
    state.sessions.firstOrNull { it.id == state.activeSessionId }?.kind == "terminal"
