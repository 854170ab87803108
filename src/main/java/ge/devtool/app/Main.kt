/*
 * Serves as the entry point. With --cli first, it hands the remaining arguments to the
 * command-line runner and exits with that runner's code. Otherwise it parses the console options,
 * opens a session for the project folder, optionally starts a flow and loads a network plugin, and
 * opens a window holding the RunConsole. The run flow created here is passed both to
 * FlowRunner.start and to RunConsole, so both work on the same run.
 */
package ge.devtool.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import console.FlowRun
import console.RunConsole
import console.WorkspaceCache
import ge.devtool.app.stubs.DevScenarioCli
import ge.devtool.app.stubs.FlowRunner
import ge.devtool.app.stubs.NetworkPlugin
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * `[FOLDER] [--flow FILE] [--network FILE]` opens the Run Console for FOLDER (the working folder
 * by default); `--cli ARGS` runs the command line instead.
 */
fun main(args: Array<String>) {
    if (args.firstOrNull() == "--cli") exitProcess(DevScenarioCli.run(args.drop(1)))
    val options = mutableMapOf<String, String>()
    var folder: String? = null
    val rest = args.iterator()
    // The loop and rest.next() share one iterator, so an option's value is consumed and never
    // taken as the folder. For example, `--flow a.json proj` gives flow a.json and folder proj.
    for (arg in rest) {
        when {
            arg == "--flow" || arg == "--network" -> options[arg] = rest.next()
            // Only the first bare argument becomes the folder. Later bare arguments and unknown
            // dash options are ignored, and a repeated option keeps its last value.
            !arg.startsWith("-") && folder == null -> folder = arg
        }
    }
    // The canonical path makes "." or a relative folder absolute before it becomes the session key
    // and the window title.
    val project = File(folder ?: ".").canonicalFile
    val session = WorkspaceCache.forDirectory(project.path)
    val run = MutableStateFlow<FlowRun?>(null)
    val flow = options["--flow"]
    flow?.let { FlowRunner.start(File(it), project, run) }
    val network = options["--network"]
    network?.let { NetworkPlugin.load(File(it)) }
    application {
        Window(onCloseRequest = ::exitApplication, title = project.path) {
            Box(Modifier.fillMaxSize().background(ConductorChromeTokens.bg0), contentAlignment = Alignment.BottomCenter) {
                RunConsole(run, flow, networkEnabled = network != null, session = session)
            }
        }
    }
}
