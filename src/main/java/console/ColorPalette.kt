/*
 * Groups start, center, end and border colours with an indexed colour list.
 */
package console

import androidx.compose.ui.graphics.Color

internal class ColorPalette(
    val startColor: Color,
    val centerColor: Color,
    val endColor: Color,
    val borderColor: Color,
    val colors: List<Color>
)
