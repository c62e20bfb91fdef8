/*
 * Fixed, fully opaque brand colours that the theme's scheme and the screens build on.
 */
package autos.docar.talleres.ui.theme

import androidx.compose.ui.graphics.Color

val DocarBlue = Color(0xFF1565C0)
val DocarGreen = Color(0xFF2E7D32)
val DocarAmber = Color(0xFFB26A00)
val DocarRed = Color(0xFFC62828)
val DocarPurple = Color(0xFF6A1B9A)
val DocarTeal = Color(0xFF00796B)
