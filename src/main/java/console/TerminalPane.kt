/*
 * Draws the terminal tab from the session's state flows. The transcript goes in a lazy list that
 * follows new lines to the bottom, and beneath it come the prompt and a single-line input. Each
 * key press goes first to the completion suggestions; only keys they decline reach the Enter, Up,
 * Down and Ctrl+C handling, which calls the session. The TerminalPane object turns transcript
 * lines and prompts into styled text, using a ColorPalette whose colors list holds 16 ANSI colours
 * indexed 0 to 15. The file-level PALETTE supplies those colours along with the pane's gradient
 * and border.
 */
package console

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/**
 * The Terminal tab: the session's transcript, then the live prompt with a one-line input that
 * completes `devscenario` command lines.
 */
@Composable
fun TerminalPane(session: TerminalSession) {
    // A plain value, so the list's item count and its renderer always see the same lines.
    val lines = session.lines.collectAsState().value
    val dir by session.dir.collectAsState()
    val branch by session.branch.collectAsState()
    val lastOk by session.lastOk.collectAsState()
    val busy by session.busy.collectAsState()
    val style = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono)
    val listState = rememberLazyListState()
    // cursorShown is held across recompositions and read by the cursor brush below. The collector
    // gets this state together with every change of the list's scroll-in-progress flag.
    val cursorShown = remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect(ScrollEdgeCollector(listState, cursorShown))
    }
    // Follows new output to the bottom.
    LaunchedEffect(lines.size) {
        // Keyed on the line count, so a line replaced without changing the count does not scroll.
        // The empty check avoids scrolling to index -1.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1)
    }
    var input by remember { mutableStateOf(TextFieldValue()) }
    // Suggestions are rebuilt from the current input and directory, and are suppressed while the
    // session is busy.
    val suggestions = rememberSuggestions(input, dir, suppressed = busy)
    val renderer = ListItemRenderer(lines, session, PALETTE, style)
    val kind = session.shell.kind
    // Places the caret after the last character, so history recall can be edited from the end.
    val setInput = { value: String -> input = TextFieldValue(value, TextRange(value.length)) }

    Column(
        Modifier.uiId("console.terminal").fillMaxSize()
            .background(Brush.verticalGradient(listOf(PALETTE.startColor, PALETTE.centerColor, PALETTE.endColor)))
            .border(1.dp, PALETTE.borderColor)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(lines.size, contentType = ItemIndexFunction(lines)) { index -> renderer.renderItem(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(TerminalPane.formatPrompt(TerminalSession.Prompt(dir, branch, lastOk), kind, PALETTE), style = style)
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Suggestions get the key first. If they consume it, the handlers below never
                    // see it.
                    if (suggestions.handleKey(event, input, kind) { input = it }) return@onPreviewKeyEvent true
                    when {
                        event.key == Key.Enter -> {
                            // Submits the raw text and then empties the field; the prompt line
                            // itself is not part of the text.
                            session.submit(input.text)
                            input = TextFieldValue()
                        }
                        // previous() may return null when there is nothing older, and the input
                        // then stays as it is. next() always yields a string.
                        event.key == Key.DirectionUp -> session.previous()?.let(setInput)
                        event.key == Key.DirectionDown -> setInput(session.next())
                        // Reached only when the key is not Enter, Up or Down. Any other key
                        // returns false and is typed normally.
                        event.isCtrlPressed && event.key == Key.C -> session.interrupt()
                        else -> return@onPreviewKeyEvent false
                    }
                    // Returning true stops the text field from also handling the key; an Enter,
                    // for example, never reaches the single-line field.
                    true
                },
                textStyle = style,
                singleLine = true,
                cursorBrush = SolidColor(if (cursorShown.value) ConductorChromeTokens.text else Color.Transparent),
            )
        }
        SuggestionsList(
            suggestions, input.text, style,
            accent = ConductorChromeTokens.info, muted = ConductorChromeTokens.textMuted, background = ConductorChromeTokens.bg2,
        ) { index ->
            suggestions.selectedIndex = index
            // A click first moves the selection to the clicked row, so findCompletion resolves
            // that row before the completion is applied to the input.
            suggestions.findCompletion(input.text)?.let { suggestions.applyCompletion(it, input, kind) { input = it } }
        }
    }
}

/**
 * The midpoint between info and pass. It is used for ANSI colours 6 and 14 and for the prompt's
 * folder.
 */
private val CYAN = lerp(ConductorChromeTokens.info, ConductorChromeTokens.pass, 0.5f)

/** The pane's background and border, and the 16 ANSI colours. */
private val PALETTE = ColorPalette(
    startColor = ConductorChromeTokens.bg1,
    centerColor = ConductorChromeTokens.bg0,
    endColor = ConductorChromeTokens.bg0,
    borderColor = ConductorChromeTokens.bg2,
    colors = with(ConductorChromeTokens) {
        // Indices 0 to 7 are the normal ANSI colours and 8 to 15 the bright ones. The bright half
        // repeats the same tokens, except at index 8, which uses textMuted instead of bg2, and
        // index 15, which uses text instead of textDim. formatPrompt reads indices 1, 2, 5 and 6.
        listOf(
            bg2, fail, pass, warn, info, indigo, CYAN, textDim,
            textMuted, fail, pass, warn, info, indigo, CYAN, text,
        )
    },
)

object TerminalPane {
    /** One transcript line: a command after the prompt it ran under, output in its ANSI colours. */
    internal fun formatLine(
        line: TerminalSession.Line,
        shellKind: TerminalShell.ShellKind,
        palette: ColorPalette,
    ): AnnotatedString = when (line.kind) {
        // A stored prompt is drawn before the command text, so the transcript shows where each
        // command ran.
        TerminalSession.LineKind.Command -> buildAnnotatedString {
            line.prompt?.let { append(formatPrompt(it, shellKind, palette)) }
            append(line.text)
        }
        TerminalSession.LineKind.Output -> buildAnnotatedString {
            append(line.text)
            // Each span indexes palette.colors. A null colour becomes Unspecified, so the text
            // keeps the default style's colour, and only bold spans set a weight. Span offsets
            // refer to line.text, which is appended unchanged.
            line.ansi?.spans?.forEach { span ->
                val style = SpanStyle(
                    color = span.color?.let { palette.colors[it] } ?: Color.Unspecified,
                    fontWeight = if (span.bold) FontWeight.Bold else null,
                )
                addStyle(style, span.start, span.end)
            }
        }
        TerminalSession.LineKind.Info -> colored(line.text, ConductorChromeTokens.textMuted)
        TerminalSession.LineKind.Error -> colored(line.text, ConductorChromeTokens.fail)
        // Input lines are shown unstyled.
        TerminalSession.LineKind.Input -> AnnotatedString(line.text)
    }

    /**
     * The prompt in the shell kind's own form: `~/dir (branch) $ ` for Posix, `PS C:\dir (branch)> `
     * for PowerShell and `C:\dir (branch)> ` for cmd. The closing mark is green after a command
     * that succeeded and red after one that failed.
     */
    internal fun formatPrompt(
        prompt: TerminalSession.Prompt,
        shellKind: TerminalShell.ShellKind,
        palette: ColorPalette,
    ): AnnotatedString = buildAnnotatedString {
        val path = prompt.dir.path
        val home = System.getProperty("user.home")
        val folder = when {
            // The home directory is shortened to ~ only for Posix. PowerShell and cmd always show
            // the full path.
            shellKind != TerminalShell.ShellKind.Posix -> path
            path == home -> "~"
            // The "/" in the prefix test keeps a sibling such as "${home}x" from being shortened.
            // For example, "$home/proj" becomes "~/proj".
            path.startsWith("$home/") -> "~" + path.removePrefix(home)
            else -> path
        }
        if (shellKind == TerminalShell.ShellKind.PowerShell) append("PS ")
        withStyle(SpanStyle(color = palette.colors[6])) { append(folder) }
        prompt.branch?.let {
            append(" ")
            withStyle(SpanStyle(color = palette.colors[5])) { append("($it)") }
        }
        // The Posix mark carries its own leading space ("~/proj $ "), while ">" follows the folder
        // directly ("C:\proj> ").
        val mark = if (shellKind == TerminalShell.ShellKind.Posix) " $" else ">"
        // Index 2 marks a command that succeeded and index 1 one that failed, matching the green
        // and red described above.
        withStyle(SpanStyle(color = palette.colors[if (prompt.lastOk) 2 else 1])) { append(mark) }
        append(" ")
    }

    fun updateCursorShown(state: MutableState<Boolean>, shown: Boolean) {
        state.value = shown
    }

    private fun colored(text: String, color: Color) =
        buildAnnotatedString { withStyle(SpanStyle(color = color)) { append(text) } }
}
