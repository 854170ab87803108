/*
 * Renders a scrollable, selectable detail view of one network transaction: a summary row, the URL,
 * an optional error line, then request and response headers and bodies. TransactionDetail is the
 * entry point and lays out the private sections in a fixed top-to-bottom order. A header section
 * is skipped when its map is empty, and a body section when its body is null or blank. A body is
 * highlighted as JSON only when isFormattableJson accepts it, which combines a length cap with a
 * check of the first non-whitespace character; otherwise it is shown as plain text.
 */
package console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.model.shownResponseSize
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone

@Composable
fun TransactionDetail(transaction: NetworkTransaction, isMock: Boolean) {
    // SelectionContainer wraps the whole column, so text from every section can be selected and
    // copied in one drag.
    SelectionContainer {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            TransactionSummary(transaction, isMock)
            Spacer(Modifier.height(4.dp))
            Text(transaction.url, color = ConductorChromeTokens.text, fontSize = 11.5.sp, fontFamily = AppFonts.mono)

            // The error line appears only when the transaction is flagged as an error and also
            // carries a non-blank message; a flagged error with an empty message adds nothing
            // here.
            if (transaction.isError && transaction.errorMessage.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    transaction.errorMessage, color = ConductorChromeTokens.fail, fontSize = 11.sp,
                    fontFamily = AppFonts.mono,
                )
            }

            HeadersSection("Request Headers", transaction.requestHeaders)
            // takeIf turns a blank body into null, so no titled but empty body box is drawn for
            // whitespace-only content.
            transaction.requestBody?.takeIf { it.isNotBlank() }?.let { BodySection("Request Body", it) }
            HeadersSection("Response Headers", transaction.responseHeaders)
            transaction.responseBody?.takeIf { it.isNotBlank() }?.let { BodySection("Response Body", it) }
        }
    }
}

@Composable
private fun TransactionSummary(t: NetworkTransaction, isMock: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            t.method.uppercase(), color = methodColor(t.method), fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = AppFonts.mono,
        )
        Text(
            responseLabel(t), color = responseColor(t), fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = AppFonts.mono,
        )
        // isMock comes from the caller rather than the transaction, and it picks both the pill
        // label and its tone.
        Pill(if (isMock) "mock" else "live", if (isMock) PillTone.Indigo else PillTone.Live)
        Text(
            "${t.durationMs}ms · ${formatBytes(t.shownResponseSize)}",
            color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp,
        )
    }
}

@Composable
private fun HeadersSection(title: String, headers: Map<String, String>) {
    // Returning early also skips the spacer and title, so an empty header map leaves no gap or
    // orphan heading.
    if (headers.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    SectionTitle(title)
    Spacer(Modifier.height(3.dp))
    // Rows follow the map's iteration order; the weighted value column lets a long value wrap
    // while the key keeps its natural width.
    headers.forEach { (key, value) ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("$key:", color = ConductorChromeTokens.info, fontSize = 10.5.sp, fontFamily = AppFonts.mono)
            Text(
                value, color = ConductorChromeTokens.textDim, fontSize = 10.5.sp, fontFamily = AppFonts.mono,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun BodySection(title: String, body: String) {
    val palette = JsonHighlighter.palette()
    // Keying remember on both body and palette re-runs highlighting only when either changes; for
    // example, a palette switch re-highlights the same body.
    val rendered: AnnotatedString = remember(body, palette) {
        if (isFormattableJson(body)) JsonHighlighter.highlight(body, palette) else AnnotatedString(body)
    }
    Spacer(Modifier.height(10.dp))
    SectionTitle(title)
    Spacer(Modifier.height(3.dp))
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(ConductorChromeTokens.bg0)
            .padding(8.dp),
    ) {
        Text(rendered, color = ConductorChromeTokens.textDim, fontSize = 10.5.sp, fontFamily = AppFonts.mono)
    }
}

/**
 * Only the first non-whitespace character is examined, so "  [1, 2" counts as JSON-like whatever
 * follows it. An empty or all-whitespace string yields null and therefore false.
 */
fun isJsonLike(s: String): Boolean {
    val first = s.firstOrNull { !it.isWhitespace() }
    return first == '{' || first == '['
}

/** Bodies longer than 20,000 characters are shown raw instead of highlighted. */
fun isFormattableJson(s: String): Boolean = s.length <= 20_000 && isJsonLike(s)

/**
 * Titles are uppercased before display, so "Request Headers" is shown as REQUEST HEADERS.
 */
@Composable
private fun SectionTitle(s: String) {
    Text(
        s.uppercase(), color = ConductorChromeTokens.textDim, fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
    )
}
