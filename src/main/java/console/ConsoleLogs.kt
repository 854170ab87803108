/*
 * Renders a flow run's console output as a scrollable, selectable monospace list, or a centered
 * placeholder when there is no run or no lines yet. showLogs decides which to show and hands a run
 * with lines to logList. logList keeps one list state and derives from its layout whether the view
 * sits at the bottom. On each change in line count it scrolls to the end, but only while the view
 * is at the bottom. Any non-blank error text is added after the log lines as a final item.
 */
@file:JvmName("ConsoleLogs")

package console

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

@Composable
fun showLogs(flowRun: FlowRun?) {
    Box(
        modifier = Modifier.uiId("console.logs")
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null run and a run with zero lines both fall through to the placeholder, so logList
        // never receives an empty log.
        if (flowRun != null && flowRun.logLines().isNotEmpty()) {
            logList(flowRun)
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "No output yet — run a flow to see logs here.",
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun logList(flowRun: FlowRun) {
    val lazyState = rememberLazyListState()
    val logSize = flowRun.logLines().size
    // True while the last visible item is at (or next to) the end of the list.
    val isAtBottom = remember {
        derivedStateOf {
            val last = lazyState.layoutInfo.visibleItemsInfo.lastOrNull()
            // Nothing laid out yet counts as the bottom, and the -2 leaves slack: with 10 items, a
            // last visible index of 8 still counts.
            last == null || last.index >= lazyState.layoutInfo.totalItemsCount - 2
        }
    }
    // Follow new output only when the user has not scrolled away from the bottom.
    LaunchedEffect(logSize) {
        if (isAtBottom.value && logSize > 0) {
            // Index logSize is one past the last log line, which is the error item when one is
            // shown.
            lazyState.scrollToItem(logSize)
        }
    }
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyState,
        ) {
            val logs = flowRun.logLines()
            items(logs.size) { index ->
                val line = logs[index]
                Text(
                    text = line,
                    color = textColor(line),
                    fontSize = 11.5.sp,
                    fontFamily = AppFonts.mono,
                )
            }
            // Blank error text adds no item, so the list holds only log lines.
            if (flowRun.errorText().isNotBlank()) {
                item {
                    Text(
                        text = flowRun.errorText(),
                        color = ConductorChromeTokens.fail,
                        fontSize = 11.5.sp,
                        fontFamily = AppFonts.mono,
                    )
                }
            }
        }
    }
}
