/*
 * Keeps the completion popup's state as Compose state and turns key presses into moves over its
 * suggestions. handleKey acts only while findCompletion returns a result and no Ctrl, Meta or Alt
 * key is held. Up, Down and Shift+Tab move the selection with wrap-around, Tab inserts the
 * selected suggestion through applyCompletion, and Escape hides the popup for the current text. It
 * returns true exactly when it consumed the key.
 */
package console

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Stable
class SuggestionState {
    var completion by mutableStateOf<CompletionResult?>(null)
    var selectedIndex by mutableIntStateOf(0)
    var dismissedText by mutableStateOf<String?>(null)

    fun handleKey(
        keyEvent: KeyEvent,
        input: TextFieldValue,
        shellKind: TerminalShell.ShellKind,
        onInputChange: (TextFieldValue) -> Unit
    ): Boolean {
        val active = findCompletion(input.text) ?: return false
        if (keyEvent.isCtrlPressed || keyEvent.isMetaPressed || keyEvent.isAltPressed) return false

        val size = active.suggestions.size
        return when (keyEvent.key) {
            Key.Tab -> {
                if (keyEvent.isShiftPressed) {
                    // Adding size keeps the dividend non-negative, because Kotlin's % keeps the
                    // dividend's sign: with 3 suggestions, index 0 becomes (0-1+3)%3 = 2.
                    selectedIndex = (selectedIndex - 1 + size) % size
                } else {
                    applyCompletion(active, input, shellKind, onInputChange)
                }
                true
            }
            Key.DirectionDown -> {
                selectedIndex = (selectedIndex + 1) % size
                true
            }
            Key.DirectionUp -> {
                selectedIndex = (selectedIndex - 1 + size) % size
                true
            }
            Key.Escape -> {
                // Remembers the exact text, so any different input text shows the completion
                // again.
                dismissedText = input.text
                true
            }
            else -> false
        }
    }

    fun applyCompletion(
        completionResult: CompletionResult,
        input: TextFieldValue,
        shellKind: TerminalShell.ShellKind,
        onInputChange: (TextFieldValue) -> Unit
    ) {
        // An index past the end of the list leaves the input unchanged.
        val suggestion = completionResult.suggestions.getOrNull(selectedIndex) ?: return
        val replaced = CliCompleter.insertSuggestion(
            input.text,
            completionResult.start,
            suggestion.value,
            shellKind
        )
        // The caret is placed at the end of the rewritten text.
        onInputChange(TextFieldValue(replaced, TextRange(replaced.length)))
    }

    // The completion stays hidden while the input still equals the dismissed text
    fun findCompletion(inputText: String): CompletionResult? {
        if (dismissedText == inputText) return null
        return completion
    }
}
