/*
 * Types into TerminalPane's field: Enter submits the line and clears the field, and names from
 * suites.json are offered after --suite, where Tab inserts one. Up on an empty field recalls
 * history.
 */
package console

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class TerminalPaneTest {
    @Test
    fun runsCommandsCompletesAndRecallsHistory() = runComposeUiTest {
        val dir = Files.createTempDirectory("pane").toFile()
        File(dir, "suites.json").writeText("""{"suites": [{"name": "smoke"}]}""")
        // No shell is passed, so the session makes its own choice; echo works in each shell kind
        // it can pick.
        val session = TerminalSession(dir)
        setContent { TerminalPane(session) }
        val field = onNode(hasSetTextAction())
        fun shows(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

        field.performTextInput("echo hi")
        field.performKeyInput { pressKey(Key.Enter) }
        shows("hi")
        field.assertTextEquals("")

        field.performTextInput("devscenario run --suite ")
        // The suggestion must show before Tab, which completes it with a trailing space.
        shows("smoke")
        field.performKeyInput { pressKey(Key.Tab) }
        field.assertTextEquals("devscenario run --suite smoke ")

        field.performTextClearance()
        // The devscenario line was cleared, never submitted, so the latest history entry is still
        // echo hi.
        field.performKeyInput { pressKey(Key.DirectionUp) }
        field.assertTextEquals("echo hi")
    }
}
