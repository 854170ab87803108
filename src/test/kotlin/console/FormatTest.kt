/*
 * Checks that TerminalPane.formatLine renders prompts for each shell kind and colours the Output,
 * Error and Info lines as expected. Also checks that JsonHighlighter puts the right spans on its
 * token kinds, including escapes, an unknown word and an unclosed string. The colored() helper
 * turns spans into (text, colour) pairs, so each assertion compares both the words and their
 * colours.
 */
package console

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import console.TerminalSession.Line
import console.TerminalSession.LineKind
import console.TerminalShell.ShellKind
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    /**
     * Sixteen distinct colours, so a span's colour shows which ANSI index was used.
     */
    private val ansi = List(16) { Color(0xFF000000 + it) }
    /**
     * The arguments are, in order, the gradient's start, centre and end, then the border, then the
     * ANSI colours.
     */
    private val palette = ColorPalette(Color.Black, Color.Black, Color.Black, Color.Gray, ansi)

    /** Each styled run as (its text, its colour). */
    private fun AnnotatedString.colored() = spanStyles.map { text.substring(it.start, it.end) to it.item.color }

    @Test
    fun formatsTranscriptLines() {
        val home = System.getProperty("user.home")
        val failed = TerminalSession.Prompt(File(home, "proj"), "main", lastOk = false)
        val posix = TerminalPane.formatLine(Line("ls", LineKind.Command, prompt = failed), ShellKind.Posix, palette)
        assertEquals("~/proj (main) $ ls", posix.text)
        // The home folder becomes ~, the branch is wrapped in parentheses, and lastOk = false
        // paints " $" with index 1.
        assertEquals(listOf("~/proj" to ansi[6], "(main)" to ansi[5], " $" to ansi[1]), posix.colored())

        val ok = TerminalSession.Prompt(File("C:\\proj"), null, lastOk = true)
        val powershell = TerminalPane.formatLine(Line("dir", LineKind.Command, prompt = ok), ShellKind.PowerShell, palette)
        // PowerShell adds "PS " and keeps the full path; with lastOk = true the ">" takes index 2.
        assertEquals("PS C:\\proj> dir", powershell.text)
        assertEquals(">" to ansi[2], powershell.colored().last())
        // Cmd uses the same form as PowerShell without the "PS " prefix.
        assertEquals("C:\\proj> dir", TerminalPane.formatLine(Line("dir", LineKind.Command, prompt = ok), ShellKind.Cmd, palette).text)

        val output = TerminalPane.formatLine(Line("red bold", LineKind.Output, AnsiText.parse("\u001B[31mred\u001B[0m \u001B[1mbold")), ShellKind.Posix, palette)
        assertEquals("red bold", output.text)
        // Colour 31 maps to index 1 and the reset ends that span. The bold run has no colour, so
        // it reads as Unspecified.
        assertEquals(listOf("red" to ansi[1], "bold" to Color.Unspecified), output.colored())
        assertEquals(FontWeight.Bold, output.spanStyles.last().item.fontWeight)

        val error = TerminalPane.formatLine(Line("cd: no such file", LineKind.Error), ShellKind.Posix, palette)
        assertEquals(listOf("cd: no such file" to ConductorChromeTokens.fail), error.colored())
        val info = TerminalPane.formatLine(Line("exit 3", LineKind.Info), ShellKind.Posix, palette)
        // Error and Info lines are coloured whole with fail and textMuted.
        assertEquals(listOf("exit 3" to ConductorChromeTokens.textMuted), info.colored())
    }

    @Test
    fun highlightsJsonTokens() {
        val p = JsonHighlighter.palette()
        // The input covers an escaped quote in a key, an escaped backslash in a value, a space
        // before a colon, a number with an exponent, and the unknown word "nulls".
        val json = """{"k\"ey" : "v\\", "n": [-1.5e3, true, nulls]}"""
        val highlighted = JsonHighlighter.highlight(json, p)
        assertEquals(json, highlighted.text)
        // "nulls" and the spaces are missing from the expected list because they get no span.
        assertEquals(
            listOf(
                "{" to p.punctuation, "\"k\\\"ey\"" to p.key, ":" to p.punctuation, "\"v\\\\\"" to p.string, "," to p.punctuation,
                "\"n\"" to p.key, ":" to p.punctuation, "[" to p.punctuation, "-1.5e3" to p.number, "," to p.punctuation,
                "true" to p.literal, "," to p.punctuation, "]" to p.punctuation, "}" to p.punctuation,
            ),
            highlighted.colored(),
        )
        // An unclosed string is coloured to the end of the text.
        assertEquals(listOf("\"open" to p.string), JsonHighlighter.highlight("\"open", p).colored())
    }
}
