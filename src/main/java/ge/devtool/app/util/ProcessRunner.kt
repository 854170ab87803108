package ge.devtool.app.util

import java.io.File
import kotlin.concurrent.thread

object ProcessRunner {
    /**
     * Read once. On Windows the ".exe" name is also tried.
     */
    private val windows = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")

    /** This process's PATH. */
    fun currentPath(): String = System.getenv("PATH").orEmpty()

    fun isResolvable(binary: String): Boolean = resolveCommand(binary) != null

    /** The executable that [binary] names on PATH, or null when none does. */
    fun resolveCommand(binary: String): String? {
        // The bare name comes first, so "git" wins over "git.exe" in the same folder.
        val names = if (windows) listOf(binary, "$binary.exe") else listOf(binary)
        // Empty PATH entries are dropped, not read as the current folder; the first executable
        // file in PATH order wins.
        return currentPath().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
            .flatMap { dir -> names.map { File(dir, it) } }
            .firstOrNull { it.isFile && it.canExecute() }?.path
    }

    /**
     * Starts [argv] in [dir] with [env] laid over this process's environment, stdout and stderr
     * merged and stdin left open. Each output line, split at '\n' only so that carriage returns
     * reach the caller, goes to [onLine] from a reader thread.
     */
    fun runStreaming(argv: List<String>, dir: File, env: Map<String, String>, onLine: (String) -> Unit): Process {
        val process = ProcessBuilder(argv).directory(dir).redirectErrorStream(true)
            .apply { environment().putAll(env) }
            .start()
        // Daemon, so a reader blocked on a child still running does not keep the JVM alive.
        thread(isDaemon = true, name = "output of ${argv.first()}") {
            val line = StringBuilder()
            process.inputStream.reader(Charsets.UTF_8).buffered().use { reader ->
                while (true) {
                    // One char at a time so '\r' stays in the line, e.g. "a\rb" arrives as one
                    // line.
                    val c = reader.read()
                    if (c < 0) break
                    if (c == '\n'.code) {
                        onLine(line.toString())
                        line.setLength(0)
                    } else {
                        line.append(c.toChar())
                    }
                }
            }
            // A last line without a trailing newline is still delivered; an empty tail is not.
            if (line.isNotEmpty()) onLine(line.toString())
        }
        return process
    }
}
