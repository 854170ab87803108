/*
 * Renders one terminal line of a lazy list as Text, formatting the line at the given index with
 * the session shell's kind and the palette, in a fixed text style.
 */
package console

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

class ListItemRenderer internal constructor(
    private val lines: List<TerminalSession.Line>,
    private val session: TerminalSession,
    private val palette: ColorPalette,
    private val style: TextStyle
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        Text(
            text = TerminalPane.formatLine(lines[index], session.shell.kind, palette),
            style = style
        )
    }
}
