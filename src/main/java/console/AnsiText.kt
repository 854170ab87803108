/*
 * Turns a string with ANSI escape sequences into plain text plus styled spans. parse strips every
 * matched sequence, and only SGR sequences change the running colour and bold state. Before each
 * change, flush closes the text gathered so far into a span if that text is non-empty and styled.
 * For example, ESC[1;31mhi gives text hi with span 0..2, colour 1, bold.
 */
package console

data class AnsiText(val text: String, val spans: List<Span>) {
    /**
     * Half-open range [start, end) into text; color is a palette index in 0..15, or null for the
     * default.
     */
    data class Span(val start: Int, val end: Int, val color: Int?, val bold: Boolean)

    companion object {
        /**
         * Group 1 holds the CSI parameters, group 2 the intermediate bytes and group 3 the final
         * byte; the OSC, charset and keypad alternatives are only stripped.
         */
        private val ANSI_PATTERN = Regex("\u001B\\[([0-9;?]*)([ -/]*)([@-~])|\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|\u001B[()][A-Za-z0-9]|\u001B[=>]")

        fun parse(value: String): AnsiText {
            // Keep only the text after the last carriage return, ignoring trailing ones
            val stripped = value.trimEnd('\r').substringAfterLast('\r')
            val builder = StringBuilder()
            val spans = mutableListOf<Span>()
            var current = 0
            var color: Int? = null
            var bold = false
            var spanStart = 0

            fun flush() {
                if (builder.length > spanStart && (color != null || bold)) {
                    spans.add(Span(spanStart, builder.length, color, bold))
                }
                spanStart = builder.length
            }

            for (match in ANSI_PATTERN.findAll(stripped)) {
                builder.append(stripped, current, match.range.first)
                current = match.range.last + 1
                if (match.groupValues[3] != "m" || match.groupValues[2].isNotEmpty()) continue
                flush()
                // An empty parameter string splits into one empty code that becomes 0, so ESC[m
                // resets like ESC[0m.
                val codes = match.groupValues[1].split(';').map { it.toIntOrNull() ?: 0 }
                var i = 0
                while (i < codes.size) {
                    when (val code = codes[i]) {
                        0 -> {
                            color = null
                            bold = false
                        }
                        1 -> bold = true
                        22 -> bold = false
                        39 -> color = null
                        in 30..37 -> color = code - 30
                        in 90..97 -> color = code - 90 + 8
                        38, 48 -> {
                            // Only the foreground colour is kept; a background's arguments are skipped too.
                            if (code == 38) color = findExtendedColor(codes, i)
                            // For 38;5;n two arguments are skipped; any other form skips four, as
                            // in 38;2;r;g;b.
                            i += if (codes.getOrNull(i + 1) == 5) 2 else 4
                        }
                    }
                    i++
                }
            }

            builder.append(stripped, current, stripped.length)
            flush()
            return AnsiText(builder.toString(), spans)
        }

        private fun findExtendedColor(codes: List<Int>, index: Int): Int? {
            if (codes.getOrNull(index + 1) != 5) return null
            return codes.getOrNull(index + 2)?.takeIf { it in 0..15 }
        }
    }
}
