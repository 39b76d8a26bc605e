/*
 * Streams text-to-speech audio from the Forge API to an Android AudioTrack. play creates a stream
 * and opens its WebSocket, whose listener pushes each binary message into a channel that play
 * drains on the calling coroutine. parseTtsPcmFrame checks each frame's magic and length and
 * decodes its little-endian samples, which are then written to the track. A normal close ends
 * playback, a socket failure rethrows, and cancellation stops the track and cancels the stream.
 */
package com.braronex.forge

import android.media.AudioFormat
import android.media.AudioTrack
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

// Wire format of one TTS PCM frame. Multi-byte integers are little-endian;
// audio is 16-bit little-endian PCM.
//
//   0   magic           [4]byte "FTS1"
//   16  pcmSamples      uint32
//   20  pcmData         [pcmSamples * 2]byte
private const val TTS_PCM_FRAME_HEADER_BYTES = 20

// Parses one binary TTS PCM frame into its PCM samples.
@Throws(IOException::class)
internal fun parseTtsPcmFrame(bytes: ByteArray): ShortArray {
    // Frames shorter than the header fail before any header byte is read.
    if (bytes.size < TTS_PCM_FRAME_HEADER_BYTES) throw IOException("short TTS PCM frame")
    if (bytes[0] != 'F'.code.toByte() || bytes[1] != 'T'.code.toByte() ||
        bytes[2] != 'S'.code.toByte() || bytes[3] != '1'.code.toByte()
    ) {
        throw IOException("bad TTS PCM frame magic")
    }
    // The count is read as unsigned and then narrowed to Int, so counts of 2^31 or more turn
    // negative and are rejected below.
    val pcmSamples = readLeU32(bytes, 16).toInt()
    val expectedLength = TTS_PCM_FRAME_HEADER_BYTES + pcmSamples * 2
    // A frame must be exactly the header plus two bytes per sample, so a pcmSamples of 3 needs 26
    // bytes.
    if (pcmSamples < 0 || bytes.size != expectedLength) {
        throw IOException("bad TTS PCM frame length")
    }
    val samples = ShortArray(pcmSamples)
    var offset = TTS_PCM_FRAME_HEADER_BYTES
    for (index in samples.indices) {
        val lo = bytes[offset].toInt() and 0xFF
        val hi = bytes[offset + 1].toInt() and 0xFF
        // The low byte comes first, so lo 0xFE and hi 0xFF give 0xFFFE, which toShort turns into
        // -2.
        samples[index] = (lo or (hi shl 8)).toShort()
        offset += 2
    }
    return samples
}

private fun readLeU32(bytes: ByteArray, offset: Int): Long {
    return (bytes[offset].toLong() and 0xFF) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 3].toLong() and 0xFF) shl 24)
}

/**
 * Plays a request: creates the TTS stream, then writes each PCM frame of its socket to an
 * AudioTrack until the socket ends. Cancelling stops the track and cancels the stream.
 */
class ForgeTtsPlayback(private val api: ForgeApiClient) {
    suspend fun play(request: ForgeTtsPlaybackRequest, onStatus: (String) -> Unit) {
        onStatus("creating")
        val stream = io { api.createTtsStream(request) }
        // With unlimited capacity, trySend from the socket thread never fails for lack of room.
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val socket = api.openTtsStreamSocket(stream, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames.trySend(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                // Closing the channel without a cause lets the for loop end normally and report
                // done.
                frames.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Closing with a cause makes the for loop rethrow it, which skips the done status.
                frames.close(t)
            }
        })
        // Any channel count other than 2 is played as mono.
        val channelMask = if (stream.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val format = AudioFormat.Builder()
            .setSampleRate(stream.sampleRate)
            .setChannelMask(channelMask)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        val track = AudioTrack.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(stream.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            track.play()
            onStatus("playing")
            for (frame in frames) {
                val samples = parseTtsPcmFrame(frame)
                val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                pcm.asShortBuffer().put(samples)
                io { track.write(pcm.array(), 0, samples.size * 2) }
            }
            onStatus("done")
        } catch (e: CancellationException) {
            track.stop()
            // NonCancellable lets the cancel request run inside an already cancelled coroutine,
            // and runCatching drops its failure so the original exception is still rethrown.
            withContext(NonCancellable) { runCatching { io { api.cancelTtsStream(stream.streamId) } } }
            onStatus("canceled")
            throw e
        } finally {
            // This runs on every exit, including a frame that fails to parse.
            socket.cancel()
            track.release()
        }
    }
}
