package console

import java.io.File

/**
 * Which native shell to launch for the embedded terminal, plus the argv that runs one foreground command
 * string in it.
 *
 * Detection: Windows → `pwsh` when found on the path, else Windows PowerShell by absolute `%SystemRoot%`
 * path when it is executable, else `%ComSpec%` (or `cmd.exe`); other → `$SHELL` when it is an absolute path
 * to an executable, else `/bin/sh`.
 */
data class TerminalShell(val kind: ShellKind, val executable: String) {

    /** Which command-line flavor to emit, decided by [kind]. */
    enum class ShellKind {
        /** bash/zsh/sh: `-c command`. */
        Posix,

        /**
         * PowerShell (pwsh or Windows PowerShell): `-NoLogo -NoProfile -Command`, with a prologue (see
         * [buildCommand]) that sets the console and pipeline output encoding to UTF-8.
         */
        PowerShell,

        /**
         * cmd.exe: `/d /s /c`, with a leading `chcp 65001>nul & ` prologue that switches the code page to UTF-8.
         */
        Cmd,
    }

    /** Executable base name without directory and with `.exe` stripped. */
    val baseName: String
        get() = executable.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".exe")

    /** Builds the exec argv that runs [command] as the final element of a foreground line. */
    fun buildCommand(command: String): List<String> = when (kind) {
        // The whole command string is one argument, so the shell does its own parsing of quotes
        // and operators.
        ShellKind.Posix -> listOf(executable, "-c", command)
        ShellKind.PowerShell -> listOf(
            executable,
            "-NoLogo",
            "-NoProfile",
            "-Command",
            // Prologue: force UTF-8 for console output and for $OutputEncoding before the command runs.
            "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; " +
                "\$OutputEncoding = [System.Text.Encoding]::UTF8; " + command,
        )
        // The /s flag makes cmd strip only the outer quotes, and nul hides the code-page message
        // so output starts with the command's own text.
        ShellKind.Cmd -> listOf(executable, "/d", "/s", "/c", "chcp 65001>nul & " + command)
    }

    companion object {
        /**
         * Resolves the shell for the current host. The OS name, environment and the two probes are
         * parameters; the defaults read the real host.
         */
        fun detect(
            osName: String = System.getProperty("os.name").orEmpty(),
            env: Map<String, String> = System.getenv(),
            exists: (String) -> Boolean = { File(it).canExecute() },
            resolveOnPath: (String) -> String? = { null },
        ): TerminalShell {
            val os = osName.lowercase()
            return if (os.startsWith("windows")) {
                // With the default probe this always returns null, so pwsh is found only when a
                // caller supplies a real path lookup.
                resolveOnPath("pwsh")?.let { return TerminalShell(ShellKind.PowerShell, it) }
                // Both spellings are checked because the map from System.getenv matches keys
                // case-sensitively.
                val systemRoot = env["SystemRoot"] ?: env["SYSTEMROOT"] ?: "C:\\Windows"
                val powershell = "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
                if (exists(powershell)) return TerminalShell(ShellKind.PowerShell, powershell)
                // The bare "cmd.exe" fallback is not probed with exists, so detection always ends
                // with some shell.
                val comSpec = env["ComSpec"] ?: env["COMSPEC"] ?: "cmd.exe"
                TerminalShell(ShellKind.Cmd, comSpec)
            } else {
                // A relative or non-executable SHELL is ignored, so the shell never comes from a
                // bare name looked up elsewhere.
                val shell = env["SHELL"]?.takeIf { it.startsWith("/") && exists(it) } ?: "/bin/sh"
                TerminalShell(ShellKind.Posix, shell)
            }
        }
    }
}
