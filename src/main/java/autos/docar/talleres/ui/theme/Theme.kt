/*
 * Gives content MaterialTheme with a light scheme of the Docar colours and DocarTypography; colour
 * roles not set here keep lightColorScheme's defaults.
 */
package autos.docar.talleres.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DocarColorScheme = lightColorScheme(
    primary = DocarBlue,
    onPrimary = Color.White,
    secondary = DocarTeal,
    tertiary = DocarAmber,
    error = DocarRed,
)

@Composable
fun DocarTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DocarColorScheme, typography = DocarTypography, content = content)
}
