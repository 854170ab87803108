/*
 * Turns flow-run state, log lines, HTTP transactions, timestamps and byte counts into console
 * display strings and chrome colors. buildRunText and toneFor both branch on RunState, so a run's
 * text and its chip tone stay in step. The color helpers are read-only composables that read
 * ConductorChromeTokens, so they must be called during composition. No state is shared between
 * calls.
 */
package console

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.StatusTone
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A null run or null state falls through to "Idle". A Passed run of 1234 ms reads "Passed · a.yaml
 * · 1.23s".
 */
fun buildRunText(run: FlowRun?, flowPath: String?, now: Long): String {
    val flowSuffix = flowPath?.let { " · $it" } ?: ""
    return when (run?.state) {
        RunState.Running -> {
            // An unset startedAt of 0 shows 0:00. A clock behind startedAt is clamped rather than
            // going negative. 75000 ms elapsed gives 1:15.
            val elapsed = if (run.startedAt > 0L) (now - run.startedAt).coerceAtLeast(0L) else 0L
            val label = flowPath ?: "flow"
            "Running · $label · ${formatDuration(elapsed)}"
        }
        RunState.Passed -> "Passed${flowSuffix} · ${"%.2f".format(run.durationMs / 1000.0)}s"
        // Error text is cut to 60 characters to keep the chip short.
        RunState.Failed -> "Failed${flowSuffix} · ${run.error.take(60)}"
        else -> "Idle"
    }
}

fun toneFor(state: RunState?): StatusTone {
    return when (state) {
        RunState.Failed -> StatusTone.Fail
        RunState.Passed -> StatusTone.Pass
        else -> StatusTone.Off
    }
}

private fun formatDuration(elapsedMs: Long): String {
    val seconds = elapsedMs / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Color for a log line, derived from its text. */
@Composable
@ReadOnlyComposable
fun textColor(text: String): Color {
    // Failure is checked first, so a line containing both "error" and "PASS" is colored as a
    // failure.
    return when {
        isFailureLine(text) -> ConductorChromeTokens.fail
        text.contains("WARN", ignoreCase = true) || text.contains("⚠") -> ConductorChromeTokens.warn
        text.contains("✅") || text.contains("PASS", ignoreCase = true) -> ConductorChromeTokens.pass
        else -> ConductorChromeTokens.textDim
    }
}

private fun isFailureLine(text: String): Boolean =
    text.contains("FAIL", ignoreCase = true) || text.contains("error", ignoreCase = true) || text.contains("❌")

/** Color for an HTTP method. */
@Composable
@ReadOnlyComposable
fun methodColor(method: String): Color {
    return when (method.uppercase()) {
        "GET" -> ConductorChromeTokens.info
        "POST" -> ConductorChromeTokens.pass
        "PUT" -> ConductorChromeTokens.warn
        "DELETE" -> ConductorChromeTokens.fail
        "PATCH" -> ConductorChromeTokens.indigo
        else -> ConductorChromeTokens.textDim
    }
}

/** Color for an HTTP response code cell. */
@Composable
@ReadOnlyComposable
fun responseColor(tx: NetworkTransaction): Color {
    if (tx.isError) return ConductorChromeTokens.fail
    // isError wins over any code. Codes outside 200..599, including 0, get the muted color.
    return when (tx.responseCode) {
        in 200..299 -> ConductorChromeTokens.pass
        in 300..399 -> ConductorChromeTokens.warn
        in 400..599 -> ConductorChromeTokens.fail
        else -> ConductorChromeTokens.textMuted
    }
}

fun responseLabel(tx: NetworkTransaction): String {
    return when {
        tx.isError -> "ERR"
        // A code of zero or below is shown as an ellipsis.
        tx.responseCode > 0 -> tx.responseCode.toString()
        else -> "…"
    }
}

/**
 * Formats in the device's default time zone, with a new formatter on each call.
 */
fun formatClock(epochMs: Long): String =
    SimpleDateFormat("HH:mm:ss").format(Date(epochMs))

/**
 * KB uses integer division, so 1536 gives "1 KB". 1572864 gives "1.5 MB".
 */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    if (bytes < 1024) return "$bytes B"
    if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
    return "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
