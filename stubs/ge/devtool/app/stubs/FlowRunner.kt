/*
 * Stand-in for the flow runner. The real one drives a phone or simulator; this one runs the flow
 * file as a script through the terminal's shell in the project folder.
 */
package ge.devtool.app.stubs

import console.FlowRun
import console.RunState
import console.TerminalShell
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object FlowRunner {
    /** Starts [file] in [projectDir]; [run] is Running from now, gets each output line, then Passed or Failed. */
    fun start(file: File, projectDir: File, run: MutableStateFlow<FlowRun?>) {
        val startedAt = System.currentTimeMillis()
        // A run cleared from the console while it goes on starts again with the lines after that.
        fun current(it: FlowRun?) = it ?: FlowRun(RunState.Running, startedAt)
        run.value = current(null)
        val command = TerminalShell.detect().buildCommand(file.readText())
        val process = ProcessRunner.runStreaming(command, projectDir, emptyMap()) { line ->
            run.update { current(it).let { r -> r.copy(log = r.logLines() + line) } }
        }
        thread(isDaemon = true, name = "flow ${file.name}") {
            val code = process.waitFor()
            val durationMs = System.currentTimeMillis() - startedAt
            run.update {
                if (code == 0) current(it).copy(state = RunState.Passed, durationMs = durationMs)
                else current(it).copy(state = RunState.Failed, durationMs = durationMs, error = "exit $code")
            }
        }
    }
}
