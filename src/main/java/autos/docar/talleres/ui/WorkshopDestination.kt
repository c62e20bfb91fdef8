/*
 * Lists the app's workshop destinations in a fixed declaration order, which also sets each
 * constant's ordinal and its position in entries. Each constant pairs a Spanish display label with
 * a Material icon and a theme color.
 */
package autos.docar.talleres.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Store
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import autos.docar.talleres.ui.theme.DocarAmber
import autos.docar.talleres.ui.theme.DocarBlue
import autos.docar.talleres.ui.theme.DocarGreen
import autos.docar.talleres.ui.theme.DocarPurple
import autos.docar.talleres.ui.theme.DocarTeal

enum class WorkshopDestination(
    val label: String,
    val icon: ImageVector,
    val color: Color,
) {
    HOME("Inicio", Icons.Default.Home, DocarBlue),
    /**
     * The label and the constant name differ: CLIENTS is shown as "Servicios", and PROFILE below
     * is shown as "Taller".
     */
    CLIENTS("Servicios", Icons.Default.Build, DocarGreen),
    REPORTS("Historial", Icons.Default.History, DocarPurple),
    /**
     * The auto-mirrored chat icon flips in right-to-left layouts.
     */
    MESSAGES("Mensajes", Icons.AutoMirrored.Filled.Chat, DocarTeal),
    PROFILE("Taller", Icons.Default.Store, DocarAmber),
}
