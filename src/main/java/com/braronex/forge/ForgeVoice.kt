/*
 * Connects the read-aloud and speech-to-text actions to ForgeTtsPlayback and ForgeSttCapture
 * through Compose MutableState holders. Each action is a toggle: a stored Job or the isListening
 * flag shows whether work is running, and a second call stops it rather than starting more. Both
 * launch their work in the given scope and reset the shared state in finally, so the state is
 * cleared after success, failure or cancellation. The draft is read with a fixed turn id, and
 * transcript items with their sequence number.
 */
package com.braronex.forge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The draft's turn id: the draft has no transcript sequence of its own. */
private const val COMPOSER_TURN_ID = "composer"

fun readComposerAloud(
    composer: MutableState<String>,
    scope: CoroutineScope,
    ttsJob: MutableState<Job?>,
    ttsPlayback: ForgeTtsPlayback,
    state: MutableState<ForgeUiState>,
) = readTextAloud(scope, ttsJob, ttsPlayback, state, COMPOSER_TURN_ID, composer.value)

fun readTranscriptAloud(
    scope: CoroutineScope,
    ttsJob: MutableState<Job?>,
    ttsPlayback: ForgeTtsPlayback,
    state: MutableState<ForgeUiState>,
    item: TranscriptItem,
) = readTextAloud(scope, ttsJob, ttsPlayback, state, item.sequence.toString(), item.text)

/** A call while speaking stops the speech; otherwise non-blank text is read with the preferences. */
private fun readTextAloud(
    scope: CoroutineScope,
    ttsJob: MutableState<Job?>,
    ttsPlayback: ForgeTtsPlayback,
    state: MutableState<ForgeUiState>,
    turnId: String,
    text: String,
) {
    // Any running playback is stopped, even one for a different item, and the call ends there;
    // starting new speech takes another call.
    ttsJob.value?.let { running ->
        running.cancel()
        ttsJob.value = null
        return
    }
    if (text.isBlank()) return
    // Missing preferences fall back to the defaults, and a missing active session becomes an empty
    // session id.
    val preferences = state.value.preferences ?: ForgePreferences()
    val request = ForgeTtsPlaybackRequest(
        sessionId = state.value.activeSessionId.orEmpty(),
        turnId = turnId,
        text = text,
        voice = preferences.ttsVoice,
        speed = preferences.ttsSpeed,
        mode = preferences.ttsMode,
    )
    // Declared lateinit so the finally block can refer to this coroutine's own Job.
    lateinit var job: Job
    job = scope.launch {
        try {
            ttsPlayback.play(request) { forgeAppReadTextAloud(it, state) }
        } catch (e: CancellationException) {
            // Rethrown so that stopping through cancel is not reported as a failure.
            throw e
        } catch (e: Exception) {
            forgeAppReadTextAloud("failed: ${e.message}", state)
        } finally {
            // The stop path empties the slot before the cancelled coroutine gets here, so a newer
            // playback may already be stored. The identity check keeps that one from being
            // cleared.
            if (ttsJob.value === job) ttsJob.value = null
        }
    }
    ttsJob.value = job
}

/** Stops a running capture; otherwise starts one, asking for RECORD_AUDIO first where needed. */
fun toggleSpeechCapture(
    requireRuntimeMicPermission: Boolean,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isListening: MutableState<Boolean>,
    sttJob: MutableState<Job?>,
    stopSpeechCapture: MutableState<() -> Unit>,
    partialTranscript: MutableState<String>,
    partialTranscriptIsError: MutableState<Boolean>,
    state: MutableState<ForgeUiState>,
    scope: CoroutineScope,
    sttLevel: MutableState<Float>,
    sttCapture: ForgeSttCapture,
    composer: MutableState<String>,
) {
    // While listening, the button only completes the stop signal; capture then finishes and merges
    // its text.
    if (isListening.value) return stopSpeechCapture.value()
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Only asks for the permission and returns without capturing; capture starts on a later call
    // once permission is granted.
    if (requireRuntimeMicPermission && !granted) return micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    startSpeechCapture(isListening, sttJob, stopSpeechCapture, partialTranscript, partialTranscriptIsError, state, scope, sttLevel, sttCapture, composer)
}

/** Captures until stopSpeechCapture is called, then merges the final text into the draft. */
internal fun startSpeechCapture(
    isListening: MutableState<Boolean>,
    sttJob: MutableState<Job?>,
    stopSpeechCapture: MutableState<() -> Unit>,
    partialTranscript: MutableState<String>,
    partialTranscriptIsError: MutableState<Boolean>,
    state: MutableState<ForgeUiState>,
    scope: CoroutineScope,
    sttLevel: MutableState<Float>,
    sttCapture: ForgeSttCapture,
    composer: MutableState<String>,
) {
    val stop = CompletableDeferred<Unit>()
    // capture polls this deferred as its stop Job, so completing it ends recording after the
    // current chunk and lets the session finish normally.
    stopSpeechCapture.value = { stop.complete(Unit) }
    isListening.value = true
    partialTranscript.value = ""
    partialTranscriptIsError.value = false
    sttJob.value = scope.launch {
        try {
            val text = sttCapture.capture(
                provider = state.value.preferences?.sttProvider ?: ForgePreferences().sttProvider,
                stop = stop,
                onLevel = { applyTranscriptLevel(it, isListening, sttLevel) },
                onPartial = { applyTranscript(it, isListening, partialTranscript, partialTranscriptIsError, state) },
                onStatus = { applyTranscriptStatus(it, state) },
            )
            // The same merge as the canvas's dictation.
            composer.value = listOf(composer.value.trim(), text).filter { it.isNotBlank() }.joinToString(" ")
            partialTranscript.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error replaces the partial transcript and is marked by partialTranscriptIsError.
            partialTranscript.value = "Speech to text failed: ${e.message}"
            partialTranscriptIsError.value = true
        } finally {
            // Runs on every outcome so the next toggle starts fresh; the stop lambda becomes a
            // no-op.
            isListening.value = false
            sttJob.value = null
            stopSpeechCapture.value = {}
        }
    }
}
