/*
 * Unit tests that call the app's pure functions directly and compare their results with fixed
 * expected values. The session and update helpers build the fixtures the reducer tests feed in.
 * The key-repeat test runs under the coroutine test scheduler, so its press times are virtual
 * milliseconds. All other checks run without an Android runtime or a server.
 */
package com.braronex.forge

import java.io.IOException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the jobs rest on: reducer, parsers, frames, keyboard and normalization. */
class ForgeRulesTest {
    private fun session(id: String) = ForgeSession(id, "Codex $id", "codex_workspace", "idle")

    /**
     * The version string is built from versionCode, so update(21) reads "0.1.21" in the expected
     * status text; the other fields are blank, empty or null.
     */
    private fun update(versionCode: Long, available: Boolean = true) = ForgeUpdateInfo(
        "android", "Forge Android", "0.1.$versionCode", versionCode, "", available, "", "", null, null, "", emptyList(), false,
    )

    @Test
    fun reducerSelectsSessionsAndRedactsFailures() {
        // A paged load keeps the active id "b" even though "b" is not in the page, and keeps "20"
        // as the cursor for the next page.
        val paged = ForgeReducer.reduce(ForgeUiState(activeSessionId = "b"), ForgeEvent.SessionsPageLoaded(PageResult(listOf(session("a")), "20")))
        assertEquals("b" to "20", paged.activeSessionId to paged.sessionNextCursor)
        // The test expects a full load to clear the cursor and to switch the active id to "a", the
        // only session loaded.
        val full = ForgeReducer.reduce(paged, ForgeEvent.SessionsLoaded(listOf(session("a"))))
        assertEquals("a" to null, full.activeSessionId to full.sessionNextCursor)
        // A loaded view state sets the active id even to "b", which is not in the list; an empty
        // view state leaves "a".
        assertEquals("b", ForgeReducer.reduce(full, ForgeEvent.ViewStateLoaded(ForgeViewState("b"))).activeSessionId)
        assertEquals("a", ForgeReducer.reduce(full, ForgeEvent.ViewStateLoaded(ForgeViewState())).activeSessionId)

        // Any message containing "Token" is replaced whole by "[redacted]", while the plain error
        // on the next line passes through unchanged.
        val failed = ForgeReducer.reduce(full, ForgeEvent.Failed("bad Token abc"))
        assertEquals(ConnectionPhase.Error to "[redacted]", failed.connectionPhase to failed.connectionMessage)
        assertEquals("Forge API returned 500", ForgeReducer.reduce(full, ForgeEvent.Failed("Forge API returned 500")).connectionMessage)
        assertEquals(ConnectionPhase.AuthDenied, ForgeReducer.reduce(full, ForgeEvent.AuthDenied).connectionPhase)
    }

    @Test
    fun reducerTracksUpdateChecksAndInstalls() {
        val loaded = ForgeReducer.reduce(ForgeUiState(), ForgeEvent.UpdateLoaded(update(21)))
        assertEquals("Forge Android 0.1.21 is available", loaded.update.status)
        // Version code 20 is reported as current, and the status quotes that info's own version,
        // 0.1.20.
        assertEquals("Forge Android is current (0.1.20)", ForgeReducer.reduce(loaded, ForgeEvent.UpdateLoaded(update(20))).update.status)
        assertEquals("Forge Android build is not published yet", ForgeReducer.reduce(loaded, ForgeEvent.UpdateLoaded(update(21, false))).update.status)
        val installing = ForgeReducer.reduce(loaded, ForgeEvent.UpdateInstalling("Downloading"))
        assertEquals(true, installing.update.installing)
        // The failure text is redacted and installing is cleared, but latest still holds the
        // update(21) loaded earlier.
        val failed = ForgeReducer.reduce(installing, ForgeEvent.UpdateFailed("cookie=abc"))
        assertEquals(Triple("[redacted]", false, update(21)), Triple(failed.update.status, failed.update.installing, failed.update.latest))
    }

    @Test
    fun updateManifestNeedsItsSchemaAndPrefersChecksumSha256() {
        // An empty checksumSha256 falls back to sha256, giving "abc"; a sizeBytes of 0 is read as
        // 0L.
        val android = JSONObject().put("checksumSha256", "").put("sha256", "abc").put("sizeBytes", 0)
        val manifest = JSONObject().put("schemaVersion", "forge.update.v1").put("current", JSONObject().put("android", android))
        assertEquals("abc" to 0L, ForgeParsers.updateInfo(manifest, "android").let { it.checksumSha256 to it.sizeBytes })
        // This mutates the same manifest, so a non-empty checksumSha256 now wins over sha256.
        android.put("checksumSha256", "def")
        assertEquals("def", ForgeParsers.updateInfo(manifest, "android").checksumSha256)
        assertThrows(IOException::class.java) { ForgeParsers.updateInfo(manifest, "ios") }
        // put changes the manifest in place, which is why this check comes last.
        assertThrows(IOException::class.java) { ForgeParsers.updateInfo(manifest.put("schemaVersion", "forge.update.v2"), "android") }
    }

    @Test
    fun parsersReadReplayViewStateAndVoices() {
        // The null entry, the unknown type and the tool_activity event are all expected to be
        // dropped.
        val replay = JSONObject(
            """{"items": [{"type": "codex.event", "codex": {"kind": "assistant_message", "activity": "thinking"}},
                null, {"type": "unknown"}, {"type": "stt.partial", "text": "hi", "isFinal": true},
                {"type": "codex.event", "sequence": 9, "codex": {"kind": "tool_activity"}}]}""",
        )
        // The expected numbers 1 and 4 equal each kept item's position in the array plus one; the
        // assistant item takes its text from activity, and a final stt.partial becomes
        // speech_final.
        assertEquals(listOf(TranscriptItem(1, "assistant", "thinking"), TranscriptItem(4, "speech_final", "hi")), ForgeParsers.replay(replay))
        // A JSON null must come back as Kotlin null, not as the text "null".
        assertNull(ForgeParsers.viewState(JSONObject("""{"activeSessionId": null}""")).activeSessionId)
        // Ids are trimmed and lowercased, the bf_ prefix maps to British English, and jf_alpha is
        // filtered out.
        val voices = ForgeParsers.ttsVoices(JSONObject("""{"voices": [{"id": " BF_Emma "}, {"id": "jf_alpha"}]}"""))
        assertEquals(listOf("bf_emma" to "British English"), voices.map { it.id to it.accent })
        // When no English voice is left, the parser falls back to the full englishKokoroVoices()
        // list.
        assertEquals(englishKokoroVoices(), ForgeParsers.ttsVoices(JSONObject("""{"voices": [{"id": "jf_alpha"}]}""")))
    }

    @Test
    fun ttsPcmFramesAreCheckedAndDecoded() {
        // Frame layout as built here: "FTS1" at offset 0, a little-endian sample count at 16, and
        // samples from 20. Bytes 20..21 (0x00 0x80) decode to -32768, and bytes 22..23 (0xFF 0x7F)
        // decode to 32767.
        val frame = ByteArray(24).apply {
            "FTS1".forEachIndexed { index, c -> this[index] = c.code.toByte() }
            this[16] = 2
            this[21] = 0x80.toByte()
            this[22] = 0xFF.toByte()
            this[23] = 0x7F
        }
        assertEquals(listOf(-32768, 32767), parseTtsPcmFrame(frame).map { it.toInt() })
        // 19 bytes is shorter than the 20-byte header.
        assertThrows(IOException::class.java) { parseTtsPcmFrame(frame.copyOf(19)) }
        // Two bytes beyond what a count of 2 calls for are rejected.
        assertThrows(IOException::class.java) { parseTtsPcmFrame(frame.copyOf(26)) }
        assertThrows(IOException::class.java) { parseTtsPcmFrame(frame.copyOf().apply { this[3] = '2'.code.toByte() }) }
        // Setting byte 19 sets the top byte of the count, so the count becomes negative.
        assertThrows(IOException::class.java) { parseTtsPcmFrame(frame.copyOf().apply { this[19] = 0x80.toByte() }) }
    }

    @Test
    fun keyboardLayoutsAndComposerModesCycle() {
        // The layouts repeat after three steps; the next lines expect composer modes to go Hidden,
        // Compact, Tall, Full and back to Hidden.
        assertEquals(ForgeKeyboardLayout.Letters, ForgeKeyboardLayout.Letters.next().next().next())
        assertEquals(ForgeComposerMode.Compact, ForgeComposerMode.Hidden.next())
        assertEquals(listOf("Tall", "Full", "Hidden"), generateSequence(ForgeComposerMode.Compact.next()) { it.next() }.take(3).map { it.name }.toList())
        for (layout in ForgeKeyboardLayout.entries) {
            for (terminal in listOf(false, true)) {
                val rows = forgeKeyboardRows(layout, terminal)
                assertEquals(5, rows.size)
                assertEquals(18f, rows[0].sumOf { it.weight.toDouble() }.toFloat())
                // The arrow-pad key appears only in terminal mode, and the cycle key's icon names
                // the layout it switches to.
                assertEquals(terminal, rows[0].any { it.command == "arrow-pad" })
                assertEquals(layout.next().name.lowercase(), rows[0].single { it.command == "cycle-layout" }.icon)
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun heldKeyRepeatsFasterDownToItsFloor() = runTest {
        val presses = mutableListOf<Long>()
        val key = ForgeKeyboardKey("a", "type:a")
        val job = launch { repeatKeyPress({ presses += testScheduler.currentTime }, key) }
        advanceTimeBy(2_000)
        job.cancel()
        // The first repeat comes after 320 ms and the gaps then shrink by 4 ms (72, 68, 64 …). By
        // the end of 2 s the gap has stopped at its 28 ms floor.
        assertEquals(listOf(320L, 392L, 460L, 524L), presses.take(4))
        assertEquals(28L, presses[presses.size - 1] - presses[presses.size - 2])
    }

    @Test
    fun preferencesAreNormalized() {
        // Case and spaces are ignored, "sherpa-onnx" maps to "sherpa", and null falls back to
        // "whisper".
        assertEquals(listOf("whisper-large", "sherpa", "whisper"), listOf(" Large-V3 ", "sherpa-onnx", null).map(::normalizeSttProvider))
        // Speeds are clamped to 0.75..1.25, and NaN becomes 1.0.
        assertEquals(listOf(1.25f, 0.75f, 1.0f), listOf(2f, 0.5f, Float.NaN).map(::normalizeTtsSpeed))
        // The non-English jf_alpha is replaced by af_heart.
        assertEquals(listOf("af_heart", "bm_lewis"), listOf("jf_alpha", " BM_Lewis").map(::normalizeKokoroVoice))
        // An unknown mode such as "stream" becomes "final".
        assertEquals(listOf("live", "final"), listOf("LIVE", "stream").map(::normalizeTtsMode))
    }
}
