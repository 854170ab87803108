/*
 * Renders the run console: a toolbar whose status chip and Clear action follow the shared run flow
 * and the selected tab, and beneath it, while expanded, the Logs, Network or Terminal content. The
 * run flow is both read, by collecting it into current, and written, by clearing it to null, so
 * the caller and this composable share one source of truth. A one-second clock keeps the status
 * text fresh while a run is Running.
 */
package console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The Run Console: the toolbar, and under it while expanded the active tab's content. [run] is
 * the flow run shown in Logs and in the status; clearing Logs empties it.
 */
@Composable
fun RunConsole(
    run: MutableStateFlow<FlowRun?>,
    flowPath: String?,
    networkEnabled: Boolean,
    session: TerminalSession,
    modifier: Modifier = Modifier,
) {
    var tab by remember { mutableStateOf(DebugTab.Logs) }
    var expanded by remember { mutableStateOf(true) }
    val current by run.collectAsState()
    val running = current?.state == RunState.Running
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on running, so the effect restarts whenever the state flips. When running turns false,
    // the new effect's loop exits at once and now keeps its last tick.
    LaunchedEffect(running) {
        while (running) {
            // Changing now recomposes the status, so buildRunText gets a fresh time every second
            // while the run is in progress.
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Column(modifier.fillMaxWidth().background(ConductorChromeTokens.bg1)) {
        Toolbar(
            tab = tab,
            onSelect = { tab = it },
            expanded = expanded,
            onCollapse = { expanded = !expanded },
            status = StatusChip(isActive = running, tone = toneFor(current?.state), text = buildRunText(current, flowPath, now)),
            session = session,
            onClear = {
                when (tab) {
                    // Clear acts only on the active tab's source. Setting the shared run to null
                    // also resets the status chip, because the chip reads the same value.
                    DebugTab.Logs -> run.value = null
                    DebugTab.Network -> NetworkLogStore.clear()
                    DebugTab.Terminal -> session.clear()
                }
            },
        )
        // Collapsing hides only the divider and the content; the toolbar stays so the console can
        // be expanded again.
        if (expanded) {
            HDivider()
            // weight(1f) gives the tab content the rest of the column's height below the toolbar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when (tab) {
                    DebugTab.Logs -> showLogs(current)
                    DebugTab.Network -> NetworkPanel(networkEnabled)
                    DebugTab.Terminal -> TerminalPane(session)
                }
            }
        }
    }
}
