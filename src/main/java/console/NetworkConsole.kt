/*
 * Renders a two-pane Compose viewer for captured network traffic, with a scrollable transaction
 * list on the left and a detail pane on the right for the chosen entry. NetworkPanel wraps
 * TrafficContent. TrafficContent shows a centred message when the plugin is off or when
 * NetworkLogStore's state is empty. Otherwise it reverses the store's list so the newest entries
 * come first and keeps the selected transaction's id in remembered state. It resolves that id
 * against the current list on each change. Clicking a TxRow sets the id, and mocked transactions
 * get a MockBadge in their row.
 */
package console

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.model.wasMocked
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.uiId

/**
 * Network console — view captured traffic: a compact tx list on the left (timestamp, method,
 * url, status, duration) and a detail panel on the right.
 * Empty-states without plugin / no traffic. Wired to [NetworkLogStore].
 *
 * Tx rows show a MOCK badge for mocked transactions.
 */
/**
 * Network overview panel: compact tx list (left) + detail panel (right).
 */
@Composable
fun NetworkPanel(networkEnabled: Boolean) {
    Box(Modifier.uiId("console.network").fillMaxSize()) {
        TrafficContent(networkEnabled)
    }
}

// ── Traffic body: compact tx list + detail panel ─────────────────────────────

@Composable
private fun TrafficContent(networkEnabled: Boolean) {
    // The plugin check comes before collectAsState, so the store is not observed at all while the
    // plugin is disabled.
    if (!networkEnabled) {
        EmptyMessage("Enable the Network plugin to see captured traffic.")
        return
    }
    val transactions by NetworkLogStore.state.collectAsState()
    if (transactions.isEmpty()) {
        EmptyMessage("No network traffic captured yet.")
        return
    }
    // Only the id is stored, not the transaction, so the selection survives the store emitting a
    // new list. It sits after the early returns, so when the list empties, this state leaves
    // composition and the selection resets.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // asReversed gives a reversed view keyed on the emitted list, so [a, b, c] is shown as c, b,
    // a. It is recomputed only when the store emits a different list.
    val newestFirst = remember(transactions) { transactions.asReversed() }
    // If the selected id is no longer in the list, firstOrNull yields null and the right pane
    // falls back to the placeholder text.
    val selected = remember(newestFirst, selectedId) {
        selectedId?.let { id -> newestFirst.firstOrNull { it.id == id } }
    }
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // The weights split the row width 55/45 between the list and the detail pane.
        Box(Modifier.weight(0.55f).fillMaxHeight()) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by id keeps each row tied to its transaction as new entries appear at the
                // top. Ids must therefore be unique, because LazyColumn rejects duplicate keys.
                items(newestFirst, key = { it.id }) { tx ->
                    TxRow(tx, tx.wasMocked, tx.id == selectedId) { selectedId = tx.id }
                    HDivider()
                }
            }
        }
        VDivider()
        Box(Modifier.weight(0.45f).fillMaxHeight()) {
            if (selected == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Select a request to see details", color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
                }
            } else {
                TransactionDetail(selected, selected.wasMocked)
            }
        }
    }
}

// ── Empty-state helpers ───────────────────────────────────────────────────────

@Composable
private fun EmptyMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
    }
}

// ── Tx row ────────────────────────────────────────────────────────────────────

@Composable
private fun TxRow(
    tx: NetworkTransaction,
    mocked: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The background and clickable come before the padding, so both the highlight and the click
    // area cover the padded edges.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) ConductorChromeTokens.bg2 else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            formatClock(tx.timestampMs),
            modifier = Modifier.width(60.dp),
            color = ConductorChromeTokens.textMuted,
            fontSize = 10.sp,
            fontFamily = AppFonts.mono,
        )
        Text(
            tx.method.uppercase(),
            modifier = Modifier.width(48.dp),
            color = methodColor(tx.method),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFonts.mono,
        )
        // The url takes whatever width the fixed-width columns leave and is cut to one line.
        Text(
            tx.url,
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            fontSize = 11.sp,
            fontFamily = AppFonts.mono,
            maxLines = 1,
        )
        if (mocked) {
            MockBadge()
        }
        Text(
            responseLabel(tx),
            modifier = Modifier.width(40.dp),
            color = responseColor(tx),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFonts.mono,
            textAlign = TextAlign.End,
        )
        // A duration of zero or less shows a dash, so 0 gives "—" and 120 gives "120ms".
        val dur = if (tx.durationMs > 0) "${tx.durationMs}ms" else "—"
        // Only durations strictly above 500 ms use the warn colour, so exactly 500 stays muted.
        Text(
            dur,
            modifier = Modifier.width(56.dp),
            color = if (tx.durationMs > 500) ConductorChromeTokens.warn else ConductorChromeTokens.textMuted,
            fontSize = 10.sp,
            fontFamily = AppFonts.mono,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun MockBadge() {
    // The indigo fill at 18% alpha sits behind the same indigo at full strength for the label
    // text.
    Box(
        Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(ConductorChromeTokens.indigo.copy(alpha = 0.18f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        Text(
            "MOCK",
            color = ConductorChromeTokens.indigo,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )
    }
}
