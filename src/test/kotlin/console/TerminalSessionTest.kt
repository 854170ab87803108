/*
 * Runs real /bin/sh commands through TerminalSession and checks its state flows (lines, busy,
 * lastOk, dir, branch and revision) plus history. External commands run in the background, so run
 * waits for busy to drop, while cd, clear and notifyDirectoryChanged take effect before the call
 * returns and are checked at once.
 */
package console

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalSessionTest {
    /**
     * Canonical, so it equals session.dir even where the temp folder sits behind a symbolic link.
     */
    private val root = Files.createTempDirectory("terminal").toFile().canonicalFile
    private val session = TerminalSession(root, TerminalShell(TerminalShell.ShellKind.Posix, "/bin/sh"))

    private fun texts() = session.lines.value.map { it.text }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${texts()}" }
            Thread.sleep(20)
        }
    }

    private fun run(command: String) {
        session.submit(command)
        await(command) { !session.busy.value }
    }

    @Test
    fun runsCommandsWithColouredOutputAndExitStatus() {
        // The escape codes are stripped from the text and kept as one span over red, characters 0
        // to 3, carrying the 1;31 attributes; plain, after the reset, gets none.
        run("printf '\\033[1;31mred\\033[0m plain\\n'")
        val command = session.lines.value.first()
        assertEquals(TerminalSession.Prompt(root, null, true), command.prompt)
        val output = session.lines.value.last()
        assertEquals(TerminalSession.LineKind.Output, output.kind)
        assertEquals("red plain", output.text)
        assertEquals(listOf(AnsiText.Span(0, 3, 1, true)), output.ansi?.spans)

        run("exit 3")
        // A non-zero status adds an Info line and clears lastOk; success adds no status line, so
        // the echoed true is last.
        assertEquals(TerminalSession.Line("exit 3", TerminalSession.LineKind.Info), session.lines.value.last())
        assertFalse(session.lastOk.value)
        run("true")
        assertTrue(session.lastOk.value)
        assertEquals("true", texts().last())
    }

    @Test
    fun changesDirectoryInProcess() {
        val sub = File(root, "sub").apply { mkdir() }
        val home = File(System.getProperty("user.home")).apply { mkdirs() }.canonicalFile
        session.submit("cd sub")
        assertEquals(sub, session.dir.value)
        session.submit("cd -")
        assertEquals(root, session.dir.value)
        session.submit("cd -")
        assertEquals(sub, session.dir.value)
        session.submit("cd ~")
        assertEquals(home, session.dir.value)
        session.submit("cd '$root'")
        // A failed cd keeps the folder, adds an Error line and clears lastOk.
        session.submit("cd nowhere")
        assertEquals(root, session.dir.value)
        assertEquals(TerminalSession.Line("cd: no such file or directory: nowhere", TerminalSession.LineKind.Error), session.lines.value.last())
        assertFalse(session.lastOk.value)
        run("pwd")
        assertEquals(root.path, texts().last())

        session.submit("clear")
        assertEquals(emptyList<TerminalSession.Line>(), session.lines.value)
    }

    @Test
    fun recallsHistory() {
        // The repeated echo b is stored once: previous stops with null at the oldest, and next
        // returns "" past the newest.
        run("echo a")
        run("echo b")
        run("echo b")
        assertEquals("echo b", session.previous())
        assertEquals("echo a", session.previous())
        assertNull(session.previous())
        assertEquals("echo b", session.next())
        assertEquals("", session.next())
    }

    @Test
    fun linesTypedWhileACommandRunsReachItsInput() {
        session.submit("read answer; echo \"got \$answer\"")
        assertTrue(session.busy.value)
        // While a command runs, submit writes the line to its input and records it as an Input
        // line.
        run("yes")
        assertEquals(listOf(TerminalSession.LineKind.Input, TerminalSession.LineKind.Output), session.lines.value.drop(1).map { it.kind })
        assertEquals("got yes", texts().last())
        // What went to the command's input is not history.
        assertEquals("read answer; echo \"got \$answer\"", session.previous())
    }

    @Test
    fun interruptEndsTheRunningCommand() {
        session.submit("sleep 30")
        session.interrupt()
        await("sleep to end") { !session.busy.value }
        assertTrue("^C" in texts())
        assertFalse(session.lastOk.value)
    }

    @Test
    fun branchComesFromGitHead() {
        File(root, ".git").mkdir()
        File(root, ".git/HEAD").writeText("ref: refs/heads/feature/login\n")
        val worktree = File(root, "wt").apply { mkdir() }
        // This .git file points through gitdir to ../.git, which resolves to the main repository
        // folder under root.
        File(worktree, ".git").writeText("gitdir: ../.git\n")
        val nested = File(root, "a/b").apply { mkdirs() }
        session.notifyDirectoryChanged(nested)
        assertEquals(nested, session.dir.value)
        // The branch comes from HEAD, found by walking up from a/b; one notify sets revision to 1.
        assertEquals(1, session.revision.value)
        assertEquals("feature/login", session.branch.value)

        File(root, ".git/HEAD").writeText("0123456789abcdef\n")
        session.notifyDirectoryChanged(worktree)
        // A detached HEAD shows the first seven characters of the hash.
        assertEquals("0123456", session.branch.value)
        session.notifyDirectoryChanged(File(System.getProperty("java.io.tmpdir")))
        // The temp folder is above root, so no .git is found and branch is null.
        assertNull(session.branch.value)
    }
}
