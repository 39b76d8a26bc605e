/*
 * Runs ForgeApiClient's HTTP and WebSocket calls against a ForgeStandInServer. The server serves a
 * temporary workspace holding one two-line file and a 3,000-byte APK. JUnit builds a new instance
 * for each test, so each test gets a fresh server with no sessions, and tearDown stops it. Socket
 * tests wait up to five seconds on a CountDownLatch counted down in onClosing before checking what
 * arrived.
 */
package com.braronex.forge

import forge.standin.ForgeStandInServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ForgeApiClient's public calls against the stand-in Forge server. */
class ForgeApiClientTest {
    private val workspace = createTempDir().apply { resolve("notes.txt").writeText("one\ntwo\n") }
    private val apk = File.createTempFile("forge", ".apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    private val server = ForgeStandInServer(workspace, apk)
    private val url = server.start()
    private val api = ForgeApiClient(url, "$url/updates/latest.json")

    @After
    fun tearDown() = server.stop()

    @Test
    fun configSessionPagesCreateAndDelete() {
        assertEquals(ForgeConfig(FORGE_PROTOCOL_VERSION, false, listOf("sessions", "terminal", "tts", "stt", "updates")), api.loadConfig())
        // With 21 sessions, the first page holds 20 and its nextCursor leads to a page holding the
        // last one.
        val created = (1..21).map { api.createSession("Codex $it") }
        val first = api.loadSessionPage()
        assertEquals(created.take(20), first.items)
        assertEquals(created.drop(20), api.loadSessionPage(first.nextCursor).items)
        assertEquals("closed", api.deleteSession(created[0].id).status)
        // After the first session is closed, the list holds the 20 that remain, created[1] through
        // created[20].
        assertEquals(created.drop(1).take(20), api.loadSessions())
    }

    @Test
    fun promptsAndTerminalInputReplayAndSearch() {
        val codex = api.createSession("Codex 1")
        val shell = api.createSession("Shell", kind = "terminal")
        assertTrue(api.sendPrompt(codex.id, "Fix the Parser").isNotBlank())
        assertTrue(api.sendTerminalInput(shell.id, "ls parser\r"))
        api.sendPrompt(codex.id, "then test")
        // Replay sequence numbers start at 1 in each session.
        assertEquals(
            listOf(TranscriptItem(1, "user", "Fix the Parser"), TranscriptItem(2, "user", "then test")),
            api.loadReplayPage(codex.id).items,
        )
        assertEquals(listOf(TranscriptItem(1, "terminal", "ls parser\r")), api.loadReplay(shell.id))
        // Search ignores case: "PARSER" matches both the prompt and the terminal input, each at
        // sequence 1.
        assertEquals(listOf(codex.id to 1L, shell.id to 1L), api.search("PARSER").items.map { it.sessionId to it.sequence })
        // "Test" matches only the second prompt within this session.
        assertEquals(listOf("then test"), api.sessionSearch(codex.id, "Test").items.map { it.snippet })
    }

    @Test
    fun preferencesAreNormalizedAndViewStateVoicesFilesAndDiffsLoad() {
        // The saved values come back changed: the provider is mapped, the unknown voice is
        // replaced, the speed is capped at 1.25 and the mode is lower-cased.
        val saved = api.updatePreferences(ForgePreferences(sttProvider = "large-v3", ttsVoice = "xx", ttsSpeed = 2f, ttsMode = "LIVE"))
        assertEquals(ForgePreferences(sttProvider = "whisper-large", ttsVoice = "af_heart", ttsSpeed = 1.25f, ttsMode = "live"), saved)
        assertEquals(saved, api.loadPreferences())
        assertEquals(ForgeViewState("s9", listOf("s9")), api.updateViewState(ForgeViewState("s9", listOf("s9"))))
        assertEquals(ForgeViewState("s9", listOf("s9")), api.loadViewState())
        assertEquals("Bella", api.loadTtsVoices().single { it.id == "af_bella" }.label)
        val file = api.loadChangedFiles().single()
        assertEquals("notes.txt", file.path)
        // The file has no base version, so the diff adds both lines against /dev/null.
        assertEquals("--- /dev/null\n+++ b/notes.txt\n@@ -0,0 +1,2 @@\n+one\n+two\n", api.loadDiff(file.diffId!!).unifiedDiff)
    }

    @Test
    fun ttsStreamSendsPcmFramesAndCancels() {
        // Two words give two PCM frames of 4,800 samples each.
        val stream = api.createTtsStream(ForgeTtsPlaybackRequest("s1", "1", "two words"))
        val frames = mutableListOf<ShortArray>()
        val closed = CountDownLatch(1)
        api.openTtsStreamSocket(stream, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames += parseTtsPcmFrame(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
        })
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(4800, 4800), frames.map { it.size })
        // Cancelling a stream whose socket has already closed still answers "canceled".
        assertEquals("canceled", api.cancelTtsStream(stream.streamId))
    }

    @Test
    fun sttSessionAnswersPcmWithPartialsAndCompletes() {
        val session = api.createSpeechTranscriptionSession(provider = "sherpa")
        assertEquals(16_000, session.sampleRate)
        val messages = mutableListOf<String>()
        val closed = CountDownLatch(1)
        val socket = api.openSpeechTranscriptionSocket(session, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages += text
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
        })
        // One second of samples alternating between 0 and -32768.
        socket.send(ByteArray(32_000) { if (it % 4 < 2) 0 else if (it % 2 == 0) 0 else 0x80.toByte() }.toByteString())
        // The server's answering close is what counts down the latch.
        socket.close(1000, "end of stream")
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        // 32,000 bytes at 16 kHz 16-bit mono is 16,000 samples, which is the 1.0 s reported. Half
        // the samples at full scale give an RMS of 32768/√2, about 0.707 of full scale, shown as
        // 70%.
        assertTrue(messages.first(), messages.first().contains("\"heard 1.0 s at level 70%\""))
        assertTrue(messages.last(), messages.last().contains("\"isFinal\":true"))
        // Completes with 1,000 ms and one final segment; cancelling afterwards still answers
        // "canceled".
        assertEquals("completed", api.completeSpeechTranscriptionSession(session.sessionUid, 1000, 1))
        assertEquals("canceled", api.cancelSpeechTranscriptionSession(session.sessionUid))
    }

    @Test
    fun latestUpdateCarriesTheServedFilesChecksum() {
        val update = api.loadLatestUpdate()
        // Hex SHA-256 of the exact bytes the server serves.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).toByteString().hex()
        assertEquals(sha, update.checksumSha256)
        assertEquals(3000L, update.sizeBytes)
        assertTrue(update.available)
    }

    @Test
    fun refusedAuthThrowsAuthDenied() {
        // This server is built without a workspace or APK; every call, whether read or write, must
        // fail with ForgeAuthDeniedException.
        val denying = ForgeStandInServer(denyAuth = true)
        val denied = ForgeApiClient(denying.start())
        assertThrows(ForgeAuthDeniedException::class.java) { denied.loadConfig() }
        assertThrows(ForgeAuthDeniedException::class.java) { denied.createSession("Codex 1") }
        assertThrows(ForgeAuthDeniedException::class.java) { denied.deleteSession("s1") }
        denying.stop()
    }
}
