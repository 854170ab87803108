package console

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One terminal session: an append-only transcript, the directory it runs in, and the single
 * command that may be running in it at a time.
 *
 * ### Directory & branch
 * `cd` is resolved in-process and tracked here. [branch] is recomputed whenever [dir]
 * changes or a command finishes.
 */
class TerminalSession(
    initialDir: File,
    val shell: TerminalShell = TerminalShell.detect(resolveOnPath = ::findExecutable),
    private val scope: CoroutineScope = supervisedScope(),
    /** Starts a command in a directory, delivering each output line to the callback. */
    private val processStarter: (String, File, (String) -> Unit) -> Process =
        { command, directory, onLine -> startShell(shell, command, directory, onLine) },
) {
    /** A completed line of transcript. [ansi] holds the parsed styling of an output line. */
    data class Line(
        val text: String,
        val kind: LineKind,
        val ansi: AnsiText? = null,
        /** The prompt that was current when a [LineKind.Command] ran — so scrollback keeps its path. */
        val prompt: Prompt? = null,
    )

    enum class LineKind { Command, Output, Input, Info, Error }

    /** A snapshot of what the prompt should show for the current directory. */
    data class Prompt(val dir: File, val branch: String?, val lastOk: Boolean)

    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines.asStateFlow()

    private val _dir = MutableStateFlow(initialDir)
    val dir: StateFlow<File> = _dir.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Whether the most recent command exited 0. */
    private val _lastOk = MutableStateFlow(true)
    val lastOk: StateFlow<Boolean> = _lastOk.asStateFlow()

    /** Current branch. Recomputed on dir change and completion. */
    private val _branch = MutableStateFlow(resolveBranch(initialDir))
    val branch: StateFlow<String?> = _branch.asStateFlow()

    private var process: Process? = null

    /** Where `cd -` returns to. */
    private var previousDir: File? = null

    // Output lines from the running command, waiting to be moved into the transcript.
    private val pendingLines = ConcurrentLinkedQueue<Line>()

    private val history = mutableListOf<String>()
    private var historyIndex = 0

    init {
        // Refresh the launcher directory off the main thread.
        scope.launch(Dispatchers.IO) { DevScenarioLauncher.refreshLauncherDir() }
    }

    /** Bumped whenever the directory is changed from outside via [notifyDirectoryChanged]. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    val prompt: Prompt get() = Prompt(_dir.value, _branch.value, _lastOk.value)

    /**
     * Run [submitted]. If nothing is running, it's a new command; if something *is* running,
     * it's written to its stdin instead — so an interactive prompt ("Are you
     * sure? [y/N]") can actually be answered rather than silently becoming a new command.
     */
    fun submit(submitted: String) {
        // Only a live process counts as running, so input after the command has exited but before
        // its cleanup finishes starts a new command instead of writing to a dead stdin.
        val alive = process?.takeIf { it.isAlive }
        if (alive != null) {
            // Feed the running command. Echo what was typed so the transcript still reads
            // correctly, and write it as one line.
            appendLine(Line(submitted, LineKind.Input))
            // Input to a running command is sent untrimmed and may be empty, so a bare Enter still
            // reaches an interactive prompt.
            runCatching {
                alive.outputStream.apply {
                    write((submitted + "\n").toByteArray(Charsets.UTF_8))
                    flush()
                }
            }.onFailure { appendLine(Line("Couldn't send input: ${it.message}", LineKind.Error)) }
            return
        }

        val command = submitted.trim()
        if (command.isEmpty()) return

        // Only consecutive repeats are skipped: "ls", "ls" is stored once, but "ls", "pwd", "ls"
        // keeps all three.
        if (history.lastOrNull() != command) history.add(command)
        // Resetting the index past the newest entry means the next previous() returns this
        // command.
        historyIndex = history.size
        appendLine(Line(command, LineKind.Command, prompt = prompt))

        when {
            command == "clear" || command == "cls" -> clear()
            command == "cd" || command.startsWith("cd ") -> changeDirectory(command.removePrefix("cd").trim())
            // A bare drive switch like "D:" becomes a cd to "D:\"; without the trailing backslash
            // the path would be drive-relative rather than the drive's root.
            shell.kind != TerminalShell.ShellKind.Posix &&
                driveRegex.matches(command) -> changeDirectory("$command\\")
            else -> runProcess(command)
        }
    }

    /**
     * Ctrl-C: destroys the running command and its descendants, forcibly if it hasn't exited
     * within two seconds.
     */
    fun interrupt() {
        val p = process?.takeIf { it.isAlive } ?: return
        appendLine(Line("^C", LineKind.Info))
        // Descendants are collected and destroyed while the parent is still alive, because once it
        // exits its children may no longer be listed as its descendants.
        p.descendants().forEach { it.destroy() }
        p.destroy()
        scope.launch {
            // This wait blocks its coroutine for up to two seconds, so it runs in the session
            // scope instead of the caller's thread.
            if (!p.waitFor(2_000, TimeUnit.MILLISECONDS)) {
                p.descendants().forEach { it.destroyForcibly() }
                p.destroyForcibly()
            }
        }
    }

    fun clear() {
        // Queued output is dropped too; otherwise the next flush would bring lines from before the
        // clear back into the transcript.
        pendingLines.clear()
        _lines.value = emptyList()
    }

    /** Recall the previous command, or null at the top. */
    fun previous(): String? {
        // At index 0 this returns null and leaves the index unchanged, so repeated presses stay on
        // the oldest entry.
        val candidate = history.getOrNull(historyIndex - 1) ?: return null
        historyIndex--
        return candidate
    }

    /** Move forward; returns "" once past the newest so the input clears. */
    fun next(): String {
        // Once the index is at the end it stays there; an index equal to the size yields "", which
        // clears the input.
        if (historyIndex >= history.size) return ""
        historyIndex++
        return history.getOrElse(historyIndex) { "" }
    }

    /** Re-anchors to [directory] from outside and bumps [revision]. */
    fun notifyDirectoryChanged(directory: File) {
        setDirectory(directory)
        _revision.update { it + 1 }
    }

    fun setDirectory(directory: File) {
        // Outside directory changes are ignored while a command runs, so the prompt keeps showing
        // the directory that command started in.
        if (_busy.value) return
        if (directory == _dir.value) return
        _dir.value = directory
        _branch.value = resolveBranch(directory)
    }

    private fun changeDirectory(argument: String) {
        // Accepts cmd.exe's `/d` switch and a quoted path.
        val cleaned = argument.removePrefix("/d ").removePrefix("/D ").trim()
            .removeSurrounding("\"").removeSurrounding("'")

        val target = when {
            cleaned.isEmpty() || cleaned == "~" -> File(homeDir)
            // With no earlier cd, "cd -" targets the current directory. Because the current
            // directory is saved before moving, repeated "cd -" toggles between two directories.
            cleaned == "-" -> previousDir ?: _dir.value
            cleaned.startsWith("~/") -> File(homeDir, cleaned.removePrefix("~/"))
            File(cleaned).isAbsolute -> File(cleaned)
            else -> File(_dir.value, cleaned)
        }.let { runCatching { it.canonicalFile }.getOrDefault(it) }

        if (!target.isDirectory) {
            appendLine(Line("cd: no such file or directory: $cleaned", LineKind.Error))
            // A failed cd marks the prompt as failed, as a non-zero exit would.
            _lastOk.value = false
            return
        }

        previousDir = _dir.value
        _dir.value = target
        _branch.value = resolveBranch(target)
        _lastOk.value = true
    }

    /** Starts [command] in the current directory and moves its output into the transcript until it exits. */
    private fun runProcess(command: String) {
        // The directory is captured now; a cd typed while the command runs goes to its stdin, not
        // to changeDirectory.
        val workingDir = _dir.value

        val p = try {
            processStarter(command, workingDir) { raw ->
                // Each output line is parsed here and queued for the next flush.
                val ansi = AnsiText.parse(raw)
                // This callback runs on the output reader's thread, so it only queues to a
                // concurrent queue and never touches the state flows directly.
                pendingLines.add(Line(ansi.text, LineKind.Output, ansi))
            }
        } catch (e: Exception) {
            appendLine(Line("Couldn't start: ${e.message}", LineKind.Error))
            _lastOk.value = false
            AppLogger.e("TerminalSession", "Could not start \"$command\"", e)
            return
        }

        process = p
        _busy.value = true

        scope.launch {
            while (p.isAlive) {
                flushPending()
                delay(50)
            }
            // One more wait after exit lets output still being read arrive before the last flush.
            delay(50)
            flushPending()

            withContext(Dispatchers.IO) { DevScenarioLauncher.refreshLauncherDir() }

            // Calling exitValue here cannot throw, because the loop above only ends once the
            // process is no longer alive.
            val code = p.exitValue()
            if (code != 0) appendLine(Line("exit $code", LineKind.Info))
            _branch.value = resolveBranch(_dir.value)

            // The identity check keeps a newer process started after this one from being cleared,
            // marked as not busy or given this one's exit status.
            if (process === p) {
                process = null
                _lastOk.value = code == 0
                _busy.value = false
            }
        }
    }

    /**
     * Move queued output into the transcript as a single list write (one recomposition for many
     * lines).
     */
    private fun flushPending() {
        if (pendingLines.isEmpty()) return
        val drained = generateSequence { pendingLines.poll() }.toList()
        // Only the newest MAX_LINES lines are kept; with 4,990 lines and 20 drained, the oldest 10
        // are dropped.
        _lines.update { (it + drained).takeLast(MAX_LINES) }
    }

    private fun appendLine(line: Line) {
        // Queued output is flushed first so it stays ahead of this line in the transcript.
        flushPending()
        _lines.update { (it + line).takeLast(MAX_LINES) }
    }

    companion object {
        // Bounded scrollback.
        private const val MAX_LINES = 5000

        // Forces colour output and disables pagers for every command run here.
        private val defaultEnv =
            mapOf(
                "TERM" to "xterm-256color",
                "CLICOLOR" to "1",
                "CLICOLOR_FORCE" to "1",
                "PAGER" to "cat",
                "GIT_PAGER" to "cat",
            )

        fun buildEnvironment(
            path: String = ProcessRunner.currentPath(),
            windows: Boolean = (System.getProperty("os.name") ?: "")
                .lowercase()
                .startsWith("windows"),
            launcherDir: File? = DevScenarioLauncher.launcherDir,
        ): Map<String, String> {
            // The default environment plus PATH with the launcher directory; Windows also gets `Path`.
            val resolvedPath = DevScenarioLauncher.prependPathEntry(
                path,
                launcherDir,
            )
            // On Windows the map carries both "PATH" and "Path" with the same value, so either
            // spelling resolves to the launcher-prefixed path.
            return defaultEnv +
                ("PATH" to resolvedPath) +
                if (windows) {
                    mapOf("Path" to resolvedPath)
                } else {
                    emptyMap<String, String>()
                }
        }

        // Resolves [binary] to a command path, or null when it can't be resolved.
        private fun findExecutable(binary: String): String? =
            if (ProcessRunner.isResolvable(binary)) ProcessRunner.resolveCommand(binary) else null

        /** Exactly `X:` — a bare drive switch. */
        private val driveRegex = Regex("^[A-Za-z]:$")

        private val homeDir: String = System.getProperty("user.home")

        /** Runs [command] through [shell] in [directory] with the terminal environment. */
        private fun startShell(shell: TerminalShell, command: String, directory: File, onLine: (String) -> Unit): Process =
            ProcessRunner.runStreaming(
                shell.buildCommand(command),
                directory,
                buildEnvironment(),
                onLine,
            )
    }
}
