/*
 * Checks TerminalShell.detect, which picks the shell from an OS name, an environment map, a
 * file-exists check and an optional path lookup, and buildCommand, which wraps one command line
 * for that shell.
 */
package console

import console.TerminalShell.ShellKind
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest {
    @Test
    fun detectsTheShellForEachOs() {
        val none = { _: String -> false }
        // On Windows a path from the lookup wins; otherwise PowerShell under SYSTEMROOT if it
        // exists, then ComSpec as cmd, then plain cmd.exe.
        assertEquals(TerminalShell(ShellKind.PowerShell, "C:\\pwsh.exe"), TerminalShell.detect("Windows 11", emptyMap(), none) { "C:\\pwsh.exe" })
        val powershell = "D:\\Win\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
        assertEquals(TerminalShell(ShellKind.PowerShell, powershell), TerminalShell.detect("Windows 10", mapOf("SYSTEMROOT" to "D:\\Win"), { it == powershell }))
        assertEquals(TerminalShell(ShellKind.Cmd, "C:\\cmd.exe"), TerminalShell.detect("Windows 10", mapOf("ComSpec" to "C:\\cmd.exe"), none))
        assertEquals(TerminalShell(ShellKind.Cmd, "cmd.exe"), TerminalShell.detect("Windows 10", emptyMap(), none))
        assertEquals(TerminalShell(ShellKind.Posix, "/bin/zsh"), TerminalShell.detect("Mac OS X", mapOf("SHELL" to "/bin/zsh"), { true }))
        // SHELL is used only when it is an absolute path that exists; otherwise the shell is
        // /bin/sh.
        assertEquals(TerminalShell(ShellKind.Posix, "/bin/sh"), TerminalShell.detect("Linux", mapOf("SHELL" to "zsh"), { true }))
        assertEquals(TerminalShell(ShellKind.Posix, "/bin/sh"), TerminalShell.detect("Linux", mapOf("SHELL" to "/gone/zsh"), none))
    }

    @Test
    fun buildsTheCommandLineForEachShell() {
        assertEquals(listOf("/bin/bash", "-c", "ls | wc"), TerminalShell(ShellKind.Posix, "/bin/bash").buildCommand("ls | wc"))
        assertEquals(
            listOf("pwsh", "-NoLogo", "-NoProfile", "-Command",
                "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; \$OutputEncoding = [System.Text.Encoding]::UTF8; dir"),
            TerminalShell(ShellKind.PowerShell, "pwsh").buildCommand("dir"),
        )
        // /d skips cmd's AutoRun, and chcp 65001 switches to UTF-8 with its message discarded
        // before the command runs.
        assertEquals(listOf("cmd.exe", "/d", "/s", "/c", "chcp 65001>nul & dir"), TerminalShell(ShellKind.Cmd, "cmd.exe").buildCommand("dir"))
        // baseName drops the folder and the .exe ending.
        assertEquals("powershell", TerminalShell(ShellKind.PowerShell, "C:\\x\\powershell.exe").baseName)
    }
}
