/*
 * Streams microphone audio to a transcription socket and builds the final text from what the
 * socket sends back. capture first creates the session, then opens the socket and sets up the
 * AudioRecord. It then runs two coroutines in one scope. A recorder on the IO dispatcher sends
 * chunks until stop completes. The calling coroutine drains a channel that the socket listener
 * fills. When the server closes the socket, the channel closes and the drain loop ends, and only
 * after the scope finishes is the session completed. pcmLevel turns each chunk into the 0 to 1
 * level passed to onLevel.
 */
package com.braronex.forge

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams the microphone to a Forge speech transcription session: mono 16-bit PCM at the
 * session's sample rate, sent as binary messages while the socket's stt.partial messages come back.
 */
class ForgeSttCapture(private val api: ForgeApiClient) {
    /**
     * Records until [stop] completes, then ends the stream, waits for the server to close it and
     * completes the session; returns the final text. On failure or cancellation the session is
     * cancelled.
     */
    suspend fun capture(
        provider: String,
        stop: Job,
        onLevel: suspend (Float) -> Unit,
        onPartial: suspend (String) -> Unit,
        onStatus: suspend (String) -> Unit,
    ): String {
        val session = io { api.createSpeechTranscriptionSession(provider = provider) }
        val started = System.currentTimeMillis()
        // The channel is unbounded, so trySend from the socket listener's thread never fails for
        // capacity. A socket failure closes the channel with its cause, which the for loop below
        // rethrows into the catch.
        val messages = Channel<String>(Channel.UNLIMITED)
        val socket = api.openSpeechTranscriptionSocket(session, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages.trySend(text)
            }

            // Answers the server's close and closes the channel normally, which ends the drain
            // loop.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                messages.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                messages.close(t)
            }
        })
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            session.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(session.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
        )
        val finals = mutableListOf<String>()
        try {
            onStatus("listening")
            coroutineScope {
                // This coroutine runs on IO, so onLevel is called from that dispatcher while
                // onPartial and onStatus run in the caller's context. stop is only checked between
                // reads, so stopping can lag by up to one chunk.
                launch(Dispatchers.IO) {
                    record.startRecording()
                    // 100 ms of audio a message.
                    val chunk = ByteArray(session.sampleRate / 10 * 2)
                    while (isActive && !stop.isCompleted) {
                        val read = record.read(chunk, 0, chunk.size)
                        if (read <= 0) break
                        socket.send(chunk.toByteString(0, read))
                        onLevel(pcmLevel(chunk, read))
                    }
                    record.stop()
                    // This close asks the server to end the socket, and the drain loop below only
                    // ends once the channel is closed.
                    socket.close(1000, "end of stream")
                }
                for (message in messages) {
                    // Each message is wrapped as a one-item items array so ForgeParsers.replay can
                    // parse it. Messages that yield no item are skipped, as are roles other than
                    // the three below.
                    val event = JSONObject().put("items", JSONArray().put(JSONObject(message)))
                    val item = ForgeParsers.replay(event).firstOrNull() ?: continue
                    when (item.role) {
                        "speech_final" -> {
                            finals += item.text
                            onPartial(finals.joinToString(" "))
                        }
                        "speech_partial" -> onPartial((finals + item.text).joinToString(" "))
                        "error" -> onStatus(item.text)
                    }
                }
            }
            val duration = System.currentTimeMillis() - started
            // The duration is in milliseconds, counted from just after the session was created,
            // and the count is the number of final segments.
            onStatus(io { api.completeSpeechTranscriptionSession(session.sessionUid, duration, finals.size.toLong()) })
            return finals.joinToString(" ")
        } catch (e: Throwable) {
            // This also catches cancellation. NonCancellable lets the suspending cancel call run
            // inside a cancelled coroutine, and runCatching keeps a failed cancel from replacing
            // e.
            withContext(NonCancellable) { runCatching { io { api.cancelSpeechTranscriptionSession(session.sessionUid) } } }
            throw e
        } finally {
            socket.cancel()
            record.release()
        }
    }
}

/** Root mean square of little-endian 16-bit samples, from 0 (silence) to 1 (full scale). */
internal fun pcmLevel(pcm: ByteArray, length: Int): Float {
    var sum = 0.0
    val samples = length / 2
    for (index in 0 until samples) {
        // The low byte is masked and the high byte stays signed, giving -32768..32767; bytes 00 80
        // give -32768, so a full-scale square wave scores 1.0. A trailing odd byte is ignored.
        val sample = (pcm[index * 2].toInt() and 0xFF) or (pcm[index * 2 + 1].toInt() shl 8)
        sum += sample.toDouble() * sample
    }
    return if (samples == 0) 0f else (sqrt(sum / samples) / 32768.0).toFloat().coerceIn(0f, 1f)
}
