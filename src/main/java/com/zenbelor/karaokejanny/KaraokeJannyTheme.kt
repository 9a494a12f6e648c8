/*
 * Wraps the app's content in a Material 3 light color scheme with its own primary, secondary and
 * error colors, drawn on a Surface filled with the scheme's background color.
 */
package com.zenbelor.karaokejanny

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Color(0xFF6A1B9A),
    secondary = Color(0xFF00897B),
    error = Color(0xFFC62828),
)

@Composable
fun KaraokeJannyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}
