/*
 * Wraps app content in a Material 3 theme built from one of two fixed green color schemes plus the
 * shared Typography. MiniScoreTheme picks the dark or light scheme from its darkTheme flag, which
 * defaults to the system setting, then hands the scheme, typography and content to MaterialTheme.
 */
package eu.cyrilor.miniscore.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Pastel accents are light, so black text sits on them; any color role not set here keeps the
 * darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = GreenPrimaryDark,
    onPrimary        = Color.Black,
    secondary        = GreenSecondaryDark,
    onSecondary      = Color.Black,
    tertiary         = GreenTertiaryDark,
    onTertiary       = Color.Black,
    background       = Color(0xFF0F1D14),
    surface          = Color(0xFF102417),
    surfaceVariant   = Color(0xFF1E3A27)
)

private val LightColorScheme = lightColorScheme(
    primary          = GreenPrimaryLight,
    onPrimary        = Color.White,
    secondary        = GreenSecondaryLight,
    onSecondary      = Color.White,
    tertiary         = GreenTertiaryLight,
    onTertiary       = Color.Black,
    background       = Color(0xFFF1F8E9),
    surface          = Color(0xFFE8F5E9),
    surfaceVariant   = Color(0xFFC8E6C9)
)

@Composable
fun MiniScoreTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The scheme is chosen only by the flag, so content always gets one of these two palettes.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content
    )
}
