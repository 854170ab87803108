/*
 * Tests how devscenario launchers are built, installed and found: buildLaunchers turns a Host
 * (command, class path, flavor, Windows flag) into script files, and buildEnvironment puts the
 * launcher folder first on PATH. The first test polls DevScenarioLauncher.launcherDir after
 * creating a session, treating installation as asynchronous.
 */
package console

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherTest {
    private val dir = File("/opt/app/bin")

    @Test
    fun terminalRunsTheDevscenarioLauncherFromItsPath() {
        val session = TerminalSession(Files.createTempDirectory("launcher").toFile(), TerminalShell(TerminalShell.ShellKind.Posix, "/bin/sh"))
        // One deadline serves both waits: 15 s for the launcher folder, then 30 s more for the
        // command to finish.
        val end = System.currentTimeMillis() + 15_000
        while (DevScenarioLauncher.launcherDir == null) {
            check(System.currentTimeMillis() < end) { "no launcher was installed" }
            Thread.sleep(20)
        }
        assertTrue(File(DevScenarioLauncher.launcherDir, "devscenario").canExecute())
        session.submit("devscenario run --suite 'my smoke'")
        while (session.busy.value) {
            check(System.currentTimeMillis() < end + 30_000) { "devscenario did not end" }
            Thread.sleep(20)
        }
        // drop(1) skips the echoed command; "exit 1" reports the status DevScenarioCli.run
        // returns, and the shell has already stripped the quotes around my smoke.
        assertEquals(
            listOf("devscenario run --suite my smoke", "Running flows is not part of this build.", "exit 1"),
            session.lines.value.drop(1).map { it.text },
        )
    }

    @Test
    fun buildsLaunchersPerHost() {
        val java = DevScenarioLauncher.Host("/usr/lib/jvm/bin/java", "/a.jar:/b \"c\".jar", "beta", windows = false)
        // A java host gets an executable script that execs java with an @ argument file in dir,
        // plus that file, where inner double quotes in the class path are backslash-escaped.
        val files = DevScenarioLauncher.buildLaunchers(java, dir)
        assertEquals(
            listOf(
                DevScenarioLauncher.LauncherFile("devscenario", "#!/bin/sh\nexec '/usr/lib/jvm/bin/java' '@/opt/app/bin/devscenario.args' \"\$@\"\n", executable = true),
                DevScenarioLauncher.LauncherFile(
                    "devscenario.args",
                    "\"-Ddevscenario.flavor=beta\"\n-cp\n\"/a.jar:/b \\\"c\\\".jar\"\nge.devtool.app.MainKt\n--cli\n",
                ),
            ),
            files,
        )
        // The command name, not the class path, makes this host native: one script runs it
        // directly, with the quote in it's written as '\''.
        val native = DevScenarioLauncher.Host("/opt/it's/app", "", null, windows = false)
        assertEquals("#!/bin/sh\nexec '/opt/it'\\''s/app' '--cli' \"\$@\"\n", DevScenarioLauncher.buildLaunchers(native, dir).single().text)
        // Upper-case JAVA.EXE still counts as java; Windows gets a .cmd file with CRLF line ends
        // and %* to pass on arguments.
        val windowsJava = DevScenarioLauncher.Host("C:\\jdk\\bin\\JAVA.EXE", "C:\\100%\\a.jar", null, windows = true)
        val cmd = DevScenarioLauncher.buildLaunchers(windowsJava, dir)
        assertEquals("devscenario.cmd", cmd[0].name)
        assertEquals("@echo off\r\n\"C:\\jdk\\bin\\JAVA.EXE\" \"@/opt/app/bin/devscenario.args\" %*\r\n", cmd[0].text)
        // No launcher without a command, for a java host without a class path, or for a native Windows host.
        assertEquals(emptyList<Any>(), DevScenarioLauncher.buildLaunchers(java.copy(command = " "), dir))
        assertEquals(emptyList<Any>(), DevScenarioLauncher.buildLaunchers(java.copy(classPath = ""), dir))
        assertEquals(emptyList<Any>(), DevScenarioLauncher.buildLaunchers(native.copy(windows = true), dir))
        assertEquals(null, DevScenarioLauncher.installLaunchers(native.copy(command = null), Files.createTempDirectory("none").toFile()))
    }

    @Test
    fun terminalPathStartsWithTheLauncherFolder() {
        // PATH gets the launcher folder first, and PAGER is forced to cat.
        val posix = TerminalSession.buildEnvironment("/usr/bin", windows = false, launcherDir = dir)
        assertEquals("/opt/app/bin${File.pathSeparator}/usr/bin", posix["PATH"])
        assertEquals("cat", posix["PAGER"])
        assertEquals(null, posix["Path"])
        val windows = TerminalSession.buildEnvironment("C:\\bin", windows = true, launcherDir = null)
        assertEquals("C:\\bin", windows["PATH"])
        assertEquals("C:\\bin", windows["Path"])
    }
}
