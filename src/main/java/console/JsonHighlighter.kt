/*
 * Scans a JSON text once from left to right, appending it unchanged and laying one colour span
 * over each token it recognises, without checking that the JSON is well formed. palette() maps
 * each token kind to a theme colour; highlight() takes any palette, so tests can pass their own.
 * Characters outside the known token kinds, such as whitespace, get no span.
 */
package console

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Colours a JSON text: keys, strings, numbers, true/false/null and punctuation apart. */
object JsonHighlighter {
    data class Palette(val key: Color, val string: Color, val number: Color, val literal: Color, val punctuation: Color)

    fun palette(): Palette = Palette(
        key = ConductorChromeTokens.info,
        string = ConductorChromeTokens.pass,
        number = ConductorChromeTokens.warn,
        literal = ConductorChromeTokens.indigo,
        punctuation = ConductorChromeTokens.textMuted,
    )

    /**
     * The whole text is appended first, so later steps only add styles over index ranges. Each
     * pass sets end to at least i + 1 and then jumps i to end, so the loop always finishes.
     */
    fun highlight(text: String, palette: Palette): AnnotatedString = buildAnnotatedString {
        append(text)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            var end = i + 1
            val color = when {
                c == '"' -> {
                    // A backslash escapes the next character; an unclosed string runs to the end.
                    while (end < text.length && text[end] != '"') end += if (text[end] == '\\') 2 else 1
                    // The +1 takes in the closing quote. The cap also covers a backslash as the
                    // last character, whose two-step skip can overshoot the length; "\"open" gives
                    // one string span over all five characters.
                    end = (end + 1).coerceAtMost(text.length)
                    // A string followed by a colon is a key.
                    var next = end
                    // Whitespace is skipped so that `"k" : 1` still colours "k" as a key.
                    while (next < text.length && text[next].isWhitespace()) next++
                    if (text.getOrNull(next) == ':') palette.key else palette.string
                }
                c == '-' || c.isDigit() -> {
                    // Greedy: after a '-' or digit it takes every following digit, '.', 'e', 'E',
                    // '+' or '-', so "-1.5e3" becomes a single number span.
                    while (end < text.length && (text[end].isDigit() || text[end] in ".eE+-")) end++
                    palette.number
                }
                c.isLetter() -> {
                    // The whole word is consumed even when it is not a literal, so "nulls" gets no
                    // colour at all rather than a coloured "null" prefix.
                    while (end < text.length && text[end].isLetter()) end++
                    palette.literal.takeIf { text.substring(i, end) in LITERALS }
                }
                c in "{}[]:," -> palette.punctuation
                else -> null
            }
            // A null colour, from an unknown word or character, adds no span but still advances
            // past it.
            if (color != null) addStyle(SpanStyle(color = color), i, end)
            i = end
        }
    }

    private val LITERALS = setOf("true", "false", "null")
}
