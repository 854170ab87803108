/*
 * Drives RunConsole through its LOGS, NETWORK and TERMINAL tabs, each fed by its own source: a
 * FlowRun state flow, the shared NetworkLogStore and a TerminalSession from WorkspaceCache. On
 * every tab the clear button empties that source and the pane falls back to its empty-state text.
 */
package console

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.model.NetworkTransaction
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class RunConsoleTest {
    @Test
    fun joinsLogsNetworkAndTerminalUnderTheToolbar() = runComposeUiTest {
        // NetworkLogStore is a global object, so it is cleared first to hold only this test's
        // transaction.
        NetworkLogStore.clear()
        val url = "https://api.example.test/login"
        NetworkLogStore.add(
            NetworkTransaction(
                "t1", method = "POST", url = url, responseCode = 401, durationMs = 742,
                requestHeaders = mapOf("Accept" to "application/json"), responseBody = """{"ok": false}""",
            ),
        )
        val run = MutableStateFlow<FlowRun?>(
            FlowRun(RunState.Failed, durationMs = 1_200, error = "exit 2", log = listOf("Tap Login: PASS", "Assert balance: FAIL")),
        )
        val session = WorkspaceCache.forDirectory(Files.createTempDirectory("console").toFile().canonicalPath)
        setContent { RunConsole(run, "login.sh", networkEnabled = true, session = session) }
        // Terminal output arrives from a separate process, so the check polls the semantics tree
        // for up to 15 s.
        fun shows(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

        onNodeWithText("Failed · login.sh · exit 2").assertExists()
        onNodeWithText("Tap Login: PASS").assertExists()
        onNodeWithText("exit 2").assertExists()
        onNodeWithText("clear").performClick()
        onNodeWithText("No output yet — run a flow to see logs here.").assertExists()
        // Idle is the header text buildRunText gives for a null run, so clear has reset the run
        // flow.
        onNodeWithText("Idle").assertExists()

        onNodeWithText("NETWORK").performClick()
        onNodeWithText("Select a request to see details").assertExists()
        onNodeWithText(url).performClick()
        // Once selected, the URL shows in both the list row and the detail pane.
        onAllNodesWithText(url).assertCountEquals(2)
        onNodeWithText("Accept:").assertExists()
        onNodeWithText("live").assertExists()
        val body = onNodeWithText("""{"ok": false}""").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // The body is rendered as an AnnotatedString whose spans must equal JsonHighlighter's with
        // the default palette.
        assertEquals(JsonHighlighter.highlight(body.text, JsonHighlighter.palette()).spanStyles, body.spanStyles)
        onNodeWithText("clear").performClick()
        onNodeWithText("No network traffic captured yet.").assertExists()

        onNodeWithText("TERMINAL").performClick()
        session.submit("echo from-the-shell")
        shows("from-the-shell")
        onNodeWithText("clear").performClick()
        waitUntil(timeoutMillis = 15_000) { session.lines.value.isEmpty() }
        onNodeWithText("from-the-shell").assertDoesNotExist()

        // After the RUN CONSOLE heading is clicked the terminal pane is gone, and choosing LOGS
        // brings the logs pane back.
        onNodeWithText("RUN CONSOLE").performClick()
        onNodeWithTag("console.terminal").assertDoesNotExist()
        onNodeWithText("LOGS").performClick()
        onNodeWithTag("console.logs").assertExists()
    }
}
