package autos.docar.talleres.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The billing dialog's own colours; the rest of its colours are the Docar* ones in Color.kt. */
object DocarColors {
    val Surface = Color.White
}

/** The billing dialog's header, from Docar blue to purple. */
val DocarGradient: Brush = Brush.horizontalGradient(listOf(DocarBlue, DocarPurple))
