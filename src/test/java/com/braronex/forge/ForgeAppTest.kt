package com.braronex.forge

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import forge.standin.ForgeStandInServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgeAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var server = ForgeStandInServer()
    private lateinit var url: String
    private val api by lazy { ForgeApiClient(url, "$url/updates/latest.json") }

    @After
    fun tearDown() = server.stop()

    private fun launch(): ActivityScenario<MainActivity> {
        if (!::url.isInitialized) url = server.start()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(EXTRA_FORGE_SERVER, url)
            .putExtra(EXTRA_FORGE_UPDATE_MANIFEST, "$url/updates/latest.json")
        return ActivityScenario.launch(intent)
    }

    private fun waitForText(text: String) = try { compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println("TREE " + compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text] }); throw e }

    @Test
    fun startLoadsSessionsAndTheActiveReplay() {
        url = server.start()
        val session = api.createSession("Codex 1")
        api.sendPrompt(session.id, "hello forge")
        launch()
        waitForText("hello forge")
        compose.onNodeWithTag("forge-tab-${session.id}").assertIsDisplayed()
    }
}
