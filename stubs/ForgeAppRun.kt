// Host stand-in: starts the app as MainActivity under Robolectric (the device's stand-in here),
// pointed at the Forge server named by -Dforge.server through the app's launch setting, lets it
// load and prints what the screen shows, then the tab manager and the settings dialog. Run with
// `mvn test -Dtest=ForgeAppRun -Dforge.server=URL` (README).
package forge.standin

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.braronex.forge.EXTRA_FORGE_SERVER
import com.braronex.forge.EXTRA_FORGE_UPDATE_MANIFEST
import com.braronex.forge.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgeAppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val server = System.getProperty("forge.server", "http://127.0.0.1:8765")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(EXTRA_FORGE_SERVER, server)
            .putExtra(EXTRA_FORGE_UPDATE_MANIFEST, "$server/updates/latest.json")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Connecting").fetchSemanticsNodes().isEmpty() }
            // The sessions, view state, replay and voices load after the config.
            compose.mainClock.advanceTimeBy(2_000)
            Thread.sleep(1_000)
            printScreen("Main screen")
            compose.onNodeWithContentDescription("Tabs").performClick()
            printScreen("Tab manager")
            compose.onNodeWithContentDescription("Close tab manager").performClick()
            compose.onNodeWithContentDescription("Settings").performClick()
            printScreen("Settings")
        }
    }

    private fun printScreen(title: String) {
        compose.waitForIdle()
        println("==== $title")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { index, root ->
            println("-- window ${index + 1}: " + texts(root).joinToString(" | "))
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "[$it]" },
        ) + node.children.flatMap(::texts)
}
