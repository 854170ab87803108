package console

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * Exposes DevScenario's own `--cli` mode to the embedded terminal as a `devscenario`
 * launcher to put on PATH.
 *
 * The script is derived from how the running app was started, so it works for a
 * launcher started with `--cli` as well as a `java ... MainKt` run.
 *
 * The descriptor (command / classpath / flavor / OS) is passed in so [buildLaunchers]
 * is a pure function.
 */
object DevScenarioLauncher {

    /** Directory to prepend to PATH, or null when no devscenario launcher could be
     *  installed. Set by [refreshLauncherDir]. */
    @Volatile
    var launcherDir: File? = null
        private set

    /** The host application, abstracted so the launcher scripts can be built
     *  without reading global system properties. */
    data class Host(
        val command: String?,
        val classPath: String,
        val flavor: String?,
        val windows: Boolean,
    )

    data class LauncherFile(val name: String, val text: String, val executable: Boolean = false)

    /**
     * Builds the launcher files for [host] under [dir], or an empty list when devscenario
     * can't be auto-launched: no command, a `java` launch without a class path, or a
     * Windows host that wasn't started through `java`.
     *
     * Windows gets `devscenario.cmd`, other systems a `devscenario` shell script; a `java`
     * host also gets the `devscenario.args` argument file.
     */
    fun buildLaunchers(host: Host, dir: File): List<LauncherFile> {
        val command = host.command?.takeIf { it.isNotBlank() } ?: return emptyList()
        /**
         * Strips the directory and a trailing .exe, case-insensitively, so `/usr/bin/java` and
         * `C:\jdk\bin\JAVA.EXE` both yield `java`.
         */
        val name = command.substringAfterLast('/').substringAfterLast('\\')
            .lowercase().removeSuffix(".exe")
        // A `java` launch needs the class path; on Windows only a `java` launch is supported.
        val java = name == "java"
        /**
         * Without a class path the argument file could not name MainKt's classes, so no launcher
         * is built.
         */
        if ((java && host.classPath.isBlank()) || (host.windows && !java)) return emptyList()

        /**
         * The script references the argument file by absolute-or-relative path under dir, so both
         * files must land in the same directory.
         */
        val argsFile = File(dir, "devscenario.args").path
        /**
         * A native launcher takes `--cli` directly; a `java` host reads class path, flavor and
         * main class from the args file instead.
         */
        val target = if (java) listOf(command, "@$argsFile") else listOf(command, "--cli")
        val launcher = if (host.windows) {
            // cmd.exe needs CRLF endings; the executable bit has no meaning there.
            LauncherFile("devscenario.cmd", windowsScript(target), executable = false)
        } else {
            LauncherFile("devscenario", posixScript(target), executable = true)
        }
        return if (java) listOf(launcher, LauncherFile("devscenario.args",
            buildArgsFile(host), executable = false)) else listOf(launcher)
    }

    /** The `@file` consumed by `java` for that process (token-quoting). */
    private fun buildArgsFile(host: Host): String = buildString {
        // Flavor is forwarded only when the running app had one, so the launched CLI matches it.
        host.flavor?.let { appendLine(quoteArgument("-Ddevscenario.flavor=$it")) }
        appendLine("-cp")
        appendLine(quoteArgument(host.classPath))
        // Main class of the app.
        appendLine("ge.devtool.app.MainKt")
        appendLine("--cli")
    }

    /** Quotes one `@argfile` token, escaping backslashes and double quotes. */
    private fun quoteArgument(token: String): String =
        "\"" + token.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun windowsScript(target: List<String>): String =
        "@echo off\r\n" + target.joinToString(" ") { it.quoteForCmd() } + " %*\r\n"

    /**
     * exec replaces the shell so signals and the exit code reach the app; "$@" forwards every
     * argument unchanged.
     */
    private fun posixScript(target: List<String>): String =
        "#!/bin/sh\n" + "exec ${target.joinToString(" ") { it.quoteForShell() }} \"\$@\"\n"

    /** Wraps [this] in double quotes, doubling percent signs so cmd.exe does not expand them. */
    private fun String.quoteForCmd(): CharSequence = "\"${replace("%", "%%")}\""

    /** Wraps [this] in single quotes, escaping embedded single quotes for POSIX shells. */
    private fun String.quoteForShell(): CharSequence = "'${replace("'", "'\\''")}'"

    /** Describes this running app as a [Host]. */
    fun detectHost(): Host = Host(
        command = ProcessHandle.current().info().command().orElse(null),
        classPath = System.getProperty("java.class.path").orEmpty(),
        flavor = System.getProperty("devscenario.flavor"),
        windows = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows"),
    )

    /** Generates the launchers under [dir], returning [dir] or null. Writing is skipped
     *  when every launcher is already up to date. */
    @Synchronized
    fun installLaunchers(
        host: Host = detectHost(),
        dir: File = AppPaths.dataDir.resolve("terminal-bin"),
    ): File? {
        val launchers = buildLaunchers(host, dir)
        if (launchers.isEmpty()) return null
        // Comparing text first avoids rewriting files on every refresh; any unreadable file counts
        // as stale.
        if (launchers.all { readFileOrNull(File(dir, it.name)) == it.text }) return dir
        return try {
            // mkdirs result is ignored; a missing directory surfaces as a write failure below.
            dir.mkdirs()
            for (launcher in launchers) {
                val file = File(dir, launcher.name)
                file.writeText(launcher.text)
                if (launcher.executable) file.setExecutable(true)
            }
            dir
        } catch (t: Throwable) {
            AppLogger.w("DevScenarioCommand", "Couldn't write the terminal's devscenario launcher", t)
            null
        }
    }

    /** Installs the launchers and stores the result in [launcherDir]. */
    fun refreshLauncherDir() {
        // Volatile write so other threads building terminal environments see the latest directory.
        launcherDir = installLaunchers()
    }

    /** Prepends [dir] to [basePath], or returns [basePath] when there is none. */
    fun prependPathEntry(basePath: String, dir: File?): String =
        if (dir == null) basePath else dir.path + File.pathSeparator + basePath

    /**
     * Missing or unreadable files read as null, which never equals launcher text.
     */
    private fun readFileOrNull(file: File): String? = try { file.readText() } catch (_: Throwable) { null }
}
