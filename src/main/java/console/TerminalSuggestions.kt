/*
 * Computes and shows command-line completion suggestions for a terminal input field.
 * rememberSuggestions loads workspace completion values off the main thread. It asks CliCompleter
 * for a completion only when the caret sits collapsed at the end of the text, and keeps the result
 * in one remembered SuggestionState, resetting the selection whenever the completion changes.
 * SuggestionsList gets its result from that state through findCompletion and draws a window of at
 * most eight rows around the selected one, reporting clicks by absolute index.
 */
package console

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberSuggestions(
    value: TextFieldValue,
    dir: File,
    suppressed: Boolean,
): SuggestionState {
    // One state object lives across recompositions; its fields are reassigned below instead of a
    // new object being created.
    val state = remember { SuggestionState() }
    val workspace = remember { mutableStateOf(CliCompletionValues()) }

    // The workspace is reloaded off the main thread when the folder changes or suppression lifts.
    // While suppressed, the last loaded values are kept, not cleared.
    LaunchedEffect(dir, suppressed) {
        if (!suppressed) {
            workspace.value = withContext(Dispatchers.IO) { WorkspaceLoader.load(dir) }
        }
    }

    // Keyed on text, selection, loaded workspace values and suppression, so the completer reruns
    // only when one of them changes.
    val completion = remember(value.text, value.selection, workspace.value, suppressed) {
        // There is no completion while suppressed, while a range is selected, or when the caret is
        // not at the end; for example, text "git st" with the caret at 3 yields null.
        if (suppressed || !value.selection.collapsed || value.selection.start != value.text.length) {
            null
        } else {
            CliCompleter.complete(value.text, workspace.value)
        }
    }

    // The selection goes back to the first row whenever the completion changes, so an index picked
    // in the old list does not carry over to the new one.
    if (state.completion != completion) {
        state.completion = completion
        state.selectedIndex = 0
    }
    // A stored dismissed text survives only while the text still equals it; any edit drops it.
    if (state.dismissedText != null && state.dismissedText != value.text) {
        state.dismissedText = null
    }
    return state
}

@Composable
internal fun SuggestionsList(
    suggestion: SuggestionState,
    value: String,
    style: TextStyle,
    accent: Color,
    muted: Color,
    background: Color,
    onSelect: (Int) -> Unit,
) {
    // Nothing is drawn when findCompletion returns null.
    val result = suggestion.findCompletion(value) ?: return
    val visibleCount = 8
    // Scroll the visible window so the selected row stays in view.
    val start = (suggestion.selectedIndex - visibleCount + 1).coerceAtLeast(0)
    Column(
        modifier = Modifier.uiId("console.terminal.suggestions").padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // withIndex runs before drop, so each row keeps its absolute index for the selection check
        // and for onSelect.
        result.suggestions.withIndex().drop(start).take(visibleCount).forEach { (index, item) ->
            val isSelected = index == suggestion.selectedIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isSelected) background else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The 200 dp minimum width makes hints after short values begin at a shared
                // column.
                Text(
                    text = item.value,
                    style = style.copy(
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    modifier = Modifier.widthIn(min = 200.dp),
                    maxLines = 1,
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    text = item.hint,
                    style = style.copy(color = muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The footer with the total count appears only when some suggestions fall outside the
        // eight-row window.
        if (result.suggestions.size > visibleCount) {
            Text(
                text = "${result.suggestions.size} suggestions · ↑↓ · Tab",
                style = style.copy(color = muted),
                modifier = Modifier.padding(horizontal = 6.dp),
            )
        }
    }
}
