/*
 * Tests command-line completion end to end. WorkspaceLoader reads names from workspace files;
 * CliCompleter suggests subcommands, options and values for partial devscenario lines, with and
 * without iOS. The tests also check that broken or missing files give empty values, and that
 * inserted values are quoted per shell. Each test builds its own temporary workspace, so the tests
 * do not share files.
 */
package console

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompletionTest {
    /**
     * Builds the fixture: a duplicate suite, one preset, a scenario and a chain in different
     * folders, a plain JSON file beside the scenario, a scenario-named copy under build, and a
     * params list with two profiles.
     */
    private fun workspace(): File = Files.createTempDirectory("workspace").toFile().apply {
        fun write(path: String, text: String) = File(this, path).apply { parentFile.mkdirs() }.writeText(text)
        write("suites.json", """{"suites": [{"name": "smoke"}, {"name": "nightly"}, {"name": "smoke"}]}""")
        write("run-presets.json", """{"presets": [{"name": "fast"}]}""")
        write("scenarios/login.scenario.json", """{"name": "login"}""")
        write("flows/chains/checkout.chain.json", """{"name": "checkout"}""")
        write("scenarios/notes.json", """{"name": "not a scenario"}""")
        write("build/scenarios/copy.scenario.json", """{"name": "built copy"}""")
        write("profiles/params.json", """[{"name": "staging"}, {"name": "prod"}]""")
    }

    /**
     * Returns null when complete() returns null, so assertNull means no completion was offered at
     * all, not just an empty list.
     */
    private fun values(line: String, config: CliCompletionValues, ios: Boolean = true) =
        CliCompleter.complete(line, config, ios)?.suggestions?.map { it.value }

    @Test
    fun completesDevscenarioValuesFromTheWorkspace() {
        val config = WorkspaceLoader.load(workspace())
        // "smoke" appears twice in suites.json but is offered once, in first-seen order.
        assertEquals(listOf("smoke", "nightly"), values("devscenario run --suite ", config))
        assertEquals(listOf("fast"), values("devscenario run --suite smoke --preset ", config))
        // The chain under flows/chains counts, while scenarios/notes.json and the copy under build
        // do not.
        assertEquals(listOf("checkout", "login"), values("devscenario run --scenario ", config))
        // The partial word "st" filters the profiles to staging.
        assertEquals(listOf("staging"), values("devscenario run --profile st", config))
        assertEquals(listOf("run"), values("devscenario r", config))
        assertEquals(listOf("push"), values("devscenario zephyr p", config))
        // An option already given is not offered again, unless it repeats.
        assertEquals(listOf("--env"), values("devscenario run --env A=1 --en", config))
        assertNull(values("git ", config))
        // A line that is not a devscenario command, and an option with no known values, both give
        // null.
        assertNull(values("devscenario run --device ", config))
    }

    @Test
    fun iosOffHidesIosFlagsAndValues() {
        val config = CliCompletionValues()
        // The "--ios" prefix matches three flags. With iOS off, none remain and the completer
        // gives null.
        assertEquals(listOf("--ios-physical", "--ios-driver-mode", "--ios-auto-fallback"), values("devscenario run --ios", config))
        assertNull(values("devscenario run --ios", config, ios = false))
        assertEquals(listOf("android", "ios", "both"), values("devscenario run --platform ", config))
        // With iOS off, the platform values shrink to android alone.
        assertEquals(listOf("android"), values("devscenario run --platform ", config, ios = false))
    }

    @Test
    fun brokenOrMissingFilesGiveNoValues() {
        val dir = workspace()
        File(dir, "suites.json").writeText("{\"suites\": [")
        File(dir, "run-presets.json").writeText("[{\"name\": \"top-level array\"}]")
        File(dir, "profiles/params.json").delete()
        File(dir, "scenarios/login.scenario.json").writeText("not json")
        // Each broken file adds nothing while the others still load. A suites file cut off
        // mid-array, a presets file that is a top-level array, a deleted params file and a
        // non-JSON scenario leave only checkout.
        assertEquals(CliCompletionValues(scenarios = listOf("checkout")), WorkspaceLoader.load(dir))
        // A missing folder gives the all-default values instead of failing.
        assertEquals(CliCompletionValues(), WorkspaceLoader.load(File(dir, "missing")))
    }

    @Test
    fun insertedValuesAreQuotedPerShell() {
        val line = "devscenario run --suite sm"
        // tokenize's third element is where the word being completed starts, which
        // insertSuggestion replaces.
        val start = CliCompleter.tokenize(line).third
        assertEquals("devscenario run --suite smoke ", CliCompleter.insertSuggestion(line, start, "smoke", TerminalShell.ShellKind.Posix))
        // Posix ends the quote, adds an escaped quote and reopens it. PowerShell doubles the
        // single quote, cmd doubles the double quote, and every insertion ends with a space.
        assertEquals("x 'it'\\''s' ", CliCompleter.insertSuggestion("x ", 2, "it's", TerminalShell.ShellKind.Posix))
        assertEquals("x 'it''s' ", CliCompleter.insertSuggestion("x ", 2, "it's", TerminalShell.ShellKind.PowerShell))
        assertEquals("x \"a \"\"b\"\"\" ", CliCompleter.insertSuggestion("x ", 2, "a \"b\"", TerminalShell.ShellKind.Cmd))
        assertEquals("x a@b ", CliCompleter.insertSuggestion("x ", 2, "a@b", TerminalShell.ShellKind.Posix))
        // "a@b" stays bare for Posix but is quoted for PowerShell.
        assertEquals("x 'a@b' ", CliCompleter.insertSuggestion("x ", 2, "a@b", TerminalShell.ShellKind.PowerShell))
        // A quoted word stays one token, and the replaced word starts after the last space.
        assertEquals(Triple(listOf("devscenario", "run", "--suite"), "my suite", 24), CliCompleter.tokenize("devscenario run --suite \"my suite"))
    }
}
