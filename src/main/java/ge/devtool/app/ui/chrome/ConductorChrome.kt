/*
 * Holds the dark theme's shared colour tokens and small building blocks. Icons are loaded lazily
 * from classpath resources, and Pill and StatusDot take their colours from tone enums, so callers
 * choose a tone rather than a colour. Dividers, the spinner and the dot draw fixed sizes in theme
 * colours, and tightTextStyle sets the line height to 1.2 times the font size.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.Image as SkiaImage

/** The dark theme's colours and sizes. */
object ConductorChromeTokens {
    val bg0 = Color(0xFF0C0D10)
    val bg1 = Color(0xFF16181D)
    val bg2 = Color(0xFF262932)
    val text = Color(0xFFE6E8EE)
    val textDim = Color(0xFFA4A9B5)
    val textMuted = Color(0xFF6E7482)
    val pass = Color(0xFF4ADE80)
    val fail = Color(0xFFF87171)
    val warn = Color(0xFFFBBF24)
    val info = Color(0xFF60A5FA)
    val indigo = Color(0xFF818CF8)
    val toolbarHeight = 32.dp
}

/** Single-colour icons, tinted where they are drawn. */
object ConductorIcons {
    /** A right-pointing triangle. */
    val chevron: ImageBitmap by lazy { load("/icons/chevron.png") }

    /**
     * The resource bytes are decoded by Skia. The !! throws when the resource is absent, and
     * because chevron is lazy, this happens on its first access rather than at startup.
     */
    private fun load(resource: String): ImageBitmap =
        SkiaImage.makeFromEncoded(ConductorIcons::class.java.getResource(resource)!!.readBytes()).toComposeImageBitmap()
}

@Composable
fun Icon(icon: ImageBitmap, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // The tint filter recolours every pixel to the given colour. The null description leaves the
    // icon out of accessibility.
    Image(icon, contentDescription = null, modifier = modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

enum class PillTone(internal val color: Color) {
    Action(ConductorChromeTokens.textDim),
    Indigo(ConductorChromeTokens.indigo),
    Live(ConductorChromeTokens.pass),
}

@Composable
fun Pill(text: String, tone: PillTone, modifier: Modifier = Modifier) {
    // The background is the tone colour at 16% opacity, and the text uses the full colour, so each
    // tone has a matching faint fill.
    Box(
        modifier.clip(RoundedCornerShape(3.dp)).background(tone.color.copy(alpha = 0.16f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text, style = tightTextStyle(10.sp, FontWeight.Bold), color = tone.color)
    }
}

enum class StatusTone(internal val color: Color) {
    Pass(ConductorChromeTokens.pass),
    Fail(ConductorChromeTokens.fail),
    Off(ConductorChromeTokens.textMuted),
}

@Composable
fun StatusDot(tone: StatusTone) {
    // An 8 dp circle filled with the tone's colour.
    Box(Modifier.size(8.dp).clip(CircleShape).background(tone.color))
}

@Composable
fun Spinner() {
    // Sized at 10 dp to sit inline with small toolbar text.
    CircularProgressIndicator(Modifier.size(10.dp), color = ConductorChromeTokens.indigo, strokeWidth = 1.5.dp)
}

@Composable
fun HDivider() {
    // Draws a 1 dp line in bg2 across the full width; VDivider is the same line drawn across the
    // full height.
    Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.bg2))
}

@Composable
fun VDivider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxHeight().width(1.dp).background(ConductorChromeTokens.bg2))
}

/** A text style whose line height is close to its font size. */
fun tightTextStyle(
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(fontSize = fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing, lineHeight = fontSize * 1.2f)

/** Names a node so that tests and tools can find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)
