package console

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.Spinner
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * Top bar of the console: the collapse toggle, the tabs, the run status and
 * the actions (stop / clear) that apply to the active tab.
 * [content] is rendered after the status text while no run is active.
 */
@Composable
internal fun Toolbar(
    tab: DebugTab,
    onSelect: (DebugTab) -> Unit,
    expanded: Boolean,
    onCollapse: () -> Unit,
    status: StatusChip,
    session: TerminalSession?,
    onClear: () -> Unit,
    /** Optional slot rendered after the status text. */
    content: @Composable () -> Unit = {},
) {
    // Picking a tab while collapsed also expands the console, because onCollapse acts as the
    // toggle; picking one while expanded leaves it open.
    val onTab = { t: DebugTab -> onSelect(t); if (!expanded) onCollapse() }
    Row(
        Modifier.fillMaxWidth().height(ConductorChromeTokens.toolbarHeight).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RUN CONSOLE label with chevron; clicking it calls onCollapse.
        Row(
            Modifier.clickable { onCollapse() },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron points right when collapsed and is turned a quarter turn to point down
            // when expanded.
            Icon(ConductorIcons.chevron, size = 12.dp, tint = ConductorChromeTokens.textDim,
                modifier = Modifier.rotate(if (expanded) 90f else 0f))
            Text("RUN CONSOLE", style = tightTextStyle(11.sp, FontWeight.Bold, 0.6.sp), color = ConductorChromeTokens.textDim)
        }
        TabItem("Logs", count = null, selected = tab == DebugTab.Logs, onClick = { onTab(DebugTab.Logs) })
        TabItem("Network", count = null, selected = tab == DebugTab.Network, onClick = { onTab(DebugTab.Network) })
        // The Terminal tab exists only while a session is present, so callers must not leave tab
        // on DebugTab.Terminal after the session goes away, or no tab shows as selected.
        if (session != null) {
            TabItem("Terminal", count = null, selected = tab == DebugTab.Terminal, onClick = { onTab(DebugTab.Terminal) })
        }
        VDivider(modifier = Modifier.height(14.dp).padding(horizontal = 4.dp))
        // A spinner replaces the tone dot while a run is active, so the tone is not shown during
        // that time.
        if (status.isActive) Spinner() else StatusDot(status.tone)
        // This weighted row takes all space left between the status indicator and the actions,
        // keeping stop and clear pinned to the right edge.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets the status text shrink to its own width, so the slot sits right
            // after it; long text is cut to one line with an ellipsis instead of pushing the slot
            // out.
            Text(
                status.text,
                Modifier.weight(1f, fill = false),
                style = tightTextStyle(11.sp),
                color = ConductorChromeTokens.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The header slot is only shown while no run is active.
            if (!status.isActive) content()
        }
        // Stop is offered only on the Terminal tab and only when a session exists; the session
        // null check also lets StopAction take a non-null session.
        if (tab == DebugTab.Terminal && session != null) {
            StopAction(session)
        }
        ActionPill("clear", onClick = onClear)
    }
}

/** Shows "stop" only while the terminal session is busy. */
@Composable
private fun StopAction(session: TerminalSession) {
    // Collecting busy here makes this composable recompose when the session starts or finishes
    // work, so "stop" appears and disappears without the toolbar re-reading state.
    val busy = session.busy.collectAsState().value
    if (busy) {
        ActionPill("stop", onClick = { session.interrupt() })
    }
}

/** A tab label with an optional count badge. The label is uppercased and the
 *  selected tab gets a 2px accent bar along its bottom edge. */
@Composable
private fun TabItem(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    val accent = ConductorChromeTokens.indigo
    Row(
        Modifier
            .height(22.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp)
            .drawBehind {
                if (selected) {
                    // With the 2dp default at density 2.0, the bar is 4px tall and starts 4px above
                    // the bottom edge.
                    val h = INDICATOR_HEIGHT.toPx()
                    drawRect(color = accent, topLeft = Offset(0f, size.height - h), size = Size(size.width, h))
                }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label.uppercase(),
            style = tightTextStyle(10.5.sp, FontWeight.Bold, 0.6.sp),
            color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
        )
        // A null count shows no badge; zero still shows a badge reading "0".
        if (count != null) {
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(ConductorChromeTokens.fail).padding(horizontal = 5.dp, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    count.toString(),
                    fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                    color = ConductorChromeTokens.bg0,
                )
            }
        }
    }
}

@Composable
private fun ActionPill(label: String, onClick: () -> Unit) {
    Pill(label, tone = PillTone.Action, modifier = Modifier.clickable(onClick = onClick))
}

private val INDICATOR_HEIGHT = 2.dp
