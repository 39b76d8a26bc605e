/*
 * Runs MainActivity under Robolectric with an empty Compose rule and drives it like a user,
 * through content descriptions, texts and test tags. The activity talks to a ForgeStandInServer
 * whose address is passed in intent extras. Each test seeds the server through a ForgeApiClient,
 * launches and waits for the screen. It then checks both the UI and the server state read back
 * over the API. Audio goes through Robolectric shadows: ShadowAudioRecord feeds the microphone,
 * and a ShadowAudioTrack listener counts the bytes played. Tests compare that count with frames of
 * 4,800 16-bit samples. Every wait polls for up to ten seconds and fails the test on timeout.
 */
package com.braronex.forge

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import forge.standin.ForgeStandInServer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The app's jobs, started as MainActivity against the stand-in Forge server. */
@RunWith(RobolectricTestRunner::class)
class ForgeAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var server = ForgeStandInServer()
    /**
     * Lazy, so the server starts only when first needed; a test that replaces server must do so
     * before anything reads url or api.
     */
    private val url by lazy { server.start() }
    private val api by lazy { ForgeApiClient(url, "$url/updates/latest.json") }
    /**
     * Total bytes written to AudioTrack after countPlayedBytes has registered its listener.
     */
    private var played = 0

    @After
    fun tearDown() {
        server.stop()
        // Resets the audio shadows, which are set through static calls and would otherwise carry
        // over into the next test.
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.resetTest()
    }

    /** Starts the app and waits until it shows the given sessions' tabs, or the connection's outcome. */
    private fun launch(vararg sessions: ForgeSession): ActivityScenario<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(EXTRA_FORGE_SERVER, url)
            .putExtra(EXTRA_FORGE_UPDATE_MANIFEST, "$url/updates/latest.json")
        return ActivityScenario.launch<MainActivity>(intent).also {
            // With no sessions there are no tabs to wait for, so the wait ends when the Connecting
            // text is gone, whether the connection succeeded or not.
            if (sessions.isEmpty()) waitFor { compose.onAllNodesWithText("Connecting").fetchSemanticsNodes().isEmpty() }
            sessions.forEach { waitFor { compose.onAllNodesWithTag("forge-tab-${it.id}").fetchSemanticsNodes().isNotEmpty() } }
        }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Joins the field's Text semantics; with an empty draft the tests read back "Prompt".
     */
    private fun composerText() = compose.onNodeWithTag("forge-composer").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    /**
     * Each command taps the on-screen key tagged forge-key-<command>, in order.
     */
    private fun press(vararg commands: String) = commands.forEach { compose.onNodeWithTag("forge-key-$it").performClick() }

    private fun countPlayedBytes() = ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }

    @Test
    fun startLoadsSessionsAndTheActiveReplay() {
        val session = api.createSession("Codex 1")
        api.sendPrompt(session.id, "hello forge")
        launch(session)
        // The prompt was sent before launch, so it can only appear through the replay loaded at
        // start.
        waitForText("hello forge")
    }

    @Test
    fun refusedAuthShowsTheLoginMessage() {
        // Replaced before launch so the lazy url points at the denying server.
        server = ForgeStandInServer(denyAuth = true)
        launch()
        waitForText("Cloudflare Access login required")
    }

    @Test
    fun tabManagerCreatesTheNextCodexTabAndClosesOne() {
        val first = api.createSession("Codex 1")
        val beta = api.createSession("Beta")
        api.sendPrompt(beta.id, "beta words")
        launch(first, beta)
        compose.onNodeWithContentDescription("Tabs").performClick()
        compose.onNodeWithTag("forge-tab-new").performClick()
        // The new tab takes the next number after the existing numbered tab and goes at the end of
        // the list.
        waitFor { api.loadSessions().map { it.title } == listOf("Codex 1", "Beta", "Codex 2") }
        val second = api.loadSessions()[2]
        waitFor { compose.onAllNodesWithText("New Tab").fetchSemanticsNodes().isEmpty() }
        // Creating a tab also makes it active in the view state saved on the server.
        assertEquals(second.id, api.loadViewState().activeSessionId)
        compose.onNodeWithTag("forge-tab-${second.id}").assertExists()

        compose.onNodeWithContentDescription("Tabs").performClick()
        compose.onNodeWithContentDescription("Close Codex 1").performClick()
        // Closing an inactive tab removes its session without changing the active one.
        waitFor { api.loadSessions().map { it.id } == listOf(beta.id, second.id) }
        waitFor { compose.onAllNodesWithTag("forge-tab-${first.id}").fetchSemanticsNodes().isEmpty() }
        assertEquals(second.id, api.loadViewState().activeSessionId)

        // Closing the active tab makes the first one left active, with its replay; Enter reaches it.
        compose.onNodeWithContentDescription("Close Codex 2").performClick()
        waitForText("beta words")
        assertEquals(beta.id, api.loadViewState().activeSessionId)
        // Typed on the on-screen keys, so the draft goes to the tab that the close made active.
        press("type:h", "type:i", "enter")
        waitFor { api.loadReplay(beta.id).map { it.text } == listOf("beta words", "hi") }
        compose.onNodeWithContentDescription("Close Beta").performClick()
        waitFor { compose.onAllNodesWithText("beta words", substring = true).fetchSemanticsNodes().isEmpty() }
        // With no tabs left, the saved view state has no active session.
        assertEquals(null, api.loadViewState().activeSessionId)
    }

    @Test
    fun transcriptItemIsReadAloudAndDictatedIntoTheDraft() {
        val session = api.createSession("Codex 1")
        api.sendPrompt(session.id, "read this aloud")
        countPlayedBytes()
        launch(session)
        waitForText("read this aloud")
        // "Read aloud 1" targets the item with sequence 1.
        compose.onNodeWithContentDescription("Read aloud 1").performScrollTo().performClick()
        // One 0.2 s frame a word at 24 kHz, 16-bit mono.
        waitFor { played == 3 * 4800 * 2 }
        compose.onNodeWithContentDescription("Dictate 1").performScrollTo().performClick()
        // Dictate copies the item's text into the empty draft.
        assertEquals("read this aloud", composerText())
    }

    @Test
    fun keyboardEditsTheDraftAndEnterSendsIt() {
        val session = api.createSession("Codex 1")
        // The clipboard text starts with a space, which shows up in the draft after paste.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", " pasted"))
        launch(session)
        press("type:h", "type:i")
        assertEquals("hi", composerText())
        press("shift")
        // Shift changes the letter already typed.
        assertEquals("hI", composerText())
        press("backspace", "paste", "space", "paragraph")
        // Backspace drops the I, then paste, space and paragraph add " pasted", a space and a
        // newline.
        assertEquals("h pasted \n", composerText())
        press("cycle-layout", "type:!", "cycle-layout", "type:7", "cycle-layout", "type:q")
        // cycle-layout is pressed before each of the three characters, and each lands in the draft
        // as typed.
        assertEquals("h pasted \n!7q", composerText())
        press("enter")
        waitFor { api.loadReplay(session.id).map { it.text } == listOf("h pasted \n!7q") }
        // Sending empties the draft, shown by the Prompt text returning.
        waitFor { composerText() == "Prompt" }
        waitForText("h pasted")
    }

    @Test
    fun heldKeyRepeatsUntilReleased() {
        launch()
        compose.onNodeWithTag("forge-key-type:a").performTouchInput { down(center) }
        // The test clock is advanced by hand, so the repeat timing does not depend on wall time.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithTag("forge-key-type:a").performTouchInput { up() }
        // A further 600 ms after release adds nothing, so repeating stops when the key is
        // released.
        compose.mainClock.advanceTimeBy(600)
        // The first press, then repeats at 320, 392, 460, 524 and 584 ms, before the 600 ms release.
        assertEquals("aaaaaa", composerText())
    }

    @Test
    fun terminalSessionTakesKeysAsTerminalInput() {
        val shell = api.createSession("Shell", kind = "terminal")
        launch(shell)
        // 78 letters plus arrow-pad and enter make 80 keys.
        val keys = "qwertyuiopasdfghjklzxcvbnm".repeat(3).map { "type:$it" } + "arrow-pad" + "enter"
        press(*keys.toTypedArray())
        // Each key arrives as its own terminal input, giving one replay item per key.
        waitFor { api.loadReplay(shell.id).size == keys.size }
        assertEquals("qwertyuiopasdfghjklzxcvbnm".repeat(3) + "\u001b[A\r", api.loadReplay(shell.id).joinToString("") { it.text })
        // Keys go to the terminal and never into the draft.
        assertEquals("Prompt", composerText())
    }

    @Test
    fun modeToggleCyclesComposerModes() {
        launch()
        // Each tap on the mode label moves to the next mode: Tall, Full, then Hidden.
        for (mode in listOf("Tall", "Full", "Hidden")) {
            compose.onNodeWithText("Composer:", substring = true).performClick()
            compose.onNodeWithText("Composer: $mode").assertExists()
        }
        // In Hidden mode the on-screen keys are gone, and one more tap brings them back.
        compose.onNodeWithTag("forge-key-enter").assertDoesNotExist()
        compose.onNodeWithText("Composer: Hidden").performClick()
        compose.onNodeWithTag("forge-key-enter").assertExists()
    }

    @Test
    fun micAsksForPermissionThenStreamsAudioAndPutsTheFinalTextInTheDraft() {
        // 100 ms chunks of a half-scale tone, paced at ten times real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeping 10 ms per 100 ms chunk gives the ten-times pace, so a second of audio
                // arrives in about 100 ms.
                Thread.sleep(10)
                val pcm = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
                // Fills the whole request with a sine of amplitude 16384, whose RMS of 16384/√2 ≈
                // 11585 is about 0.354 of full scale, shown as 35%. The phase restarts with each
                // read.
                repeat(sizeInBytes / 2) { pcm.putShort((16384 * sin(it / 8.0)).toInt().toShort()) }
                return sizeInBytes
            }
        })
        val scenario = launch()
        // The first tap only asks for RECORD_AUDIO; nothing records until permission is granted
        // and the button is tapped again.
        compose.onNodeWithContentDescription("Speech to text").performClick()
        scenario.onActivity {
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Speech to text").performClick()
        compose.onNodeWithContentDescription("Listening").assertExists()
        // A partial from the server is shown while recording continues.
        waitForText("heard 1.0 s at level 35%")
        compose.onNodeWithContentDescription("Stop listening").performClick()
        // After stop, the final text, with whatever length was heard, is merged into the empty
        // draft.
        waitFor { composerText().matches(Regex("heard \\d+\\.\\d s at level 35%")) }
        compose.onNodeWithContentDescription("Listening").assertDoesNotExist()
    }

    @Test
    fun speakReadsTheDraftAloud() {
        countPlayedBytes()
        launch()
        press("type:h", "space", "type:i")
        compose.onNodeWithText("Speak").performClick()
        // "h i" is two words, so two frames: 2 × 4,800 × 2 = 19,200 bytes.
        waitFor { played == 2 * 4800 * 2 }
    }

    @Test
    fun settingsChangesAreSavedToTheServer() {
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("sherpa").performScrollTo().performClick()
        compose.onNodeWithText("Live").performScrollTo().performClick()
        compose.onNodeWithText("Kokoro voice:", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Bella (female)").performScrollTo().performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        val expected = ForgePreferences(sttProvider = "sherpa", ttsVoice = "af_bella", ttsSpeed = 1.2f, ttsMode = "live")
        // Read from the server, so the changes must have been saved and not only shown.
        waitFor { api.loadPreferences() == expected }
    }

    @Test
    fun updateCheckShowsTheReleaseAndInstallChecksItAndOpensTheInstaller() {
        val apk = File.createTempFile("forge-update", ".apk").apply { writeText("stand-in apk") }
        server = ForgeStandInServer(updateFile = apk)
        // With installs not yet allowed, Install should send the user to the unknown-sources
        // settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Check").performScrollTo().performClick()
        waitForText("Forge Android 0.1.20 is available")

        compose.onNodeWithText("Install").performScrollTo().performClick()
        waitForText("Allow installs from Forge, then tap Install update again")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Once installs are allowed, Install opens the installer with a content URI under the
        // com.braronex.forge.updatefiles authority.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performScrollTo().performClick()
        waitForText("Android installer opened for 0.1.20")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertTrue(installer.data.toString().startsWith("content://com.braronex.forge.updatefiles/"))
    }

    @Test
    fun installerRefusesADownloadWhoseChecksumDiffers() {
        val apk = File.createTempFile("forge-update", ".apk").apply { writeText("stand-in apk") }
        server = ForgeStandInServer(updateFile = apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Copies the served update but swaps in a checksum that differs from the served file's.
        val update = api.loadLatestUpdate().copy(checksumSha256 = "0".repeat(64))
        // Calls the installer directly, outside the UI, and expects the mismatch as an
        // IOException.
        val error = assertThrows(IOException::class.java) { runBlocking { ForgeUpdateInstaller.downloadAndOpenInstaller(app, update) } }
        assertEquals("Forge APK checksum mismatch", error.message)
        // The rejected download leaves no file in the forge-updates cache directory, which must
        // exist for list() to be non-null.
        assertEquals(emptyList<String>(), File(app.cacheDir, "forge-updates").list()!!.toList())
    }
}
