package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

/**
 * The generic family, so the face shown depends on the machine.
 */
object AppFonts {
    /** The machine's monospace family. */
    val mono: FontFamily = FontFamily.Monospace
}
