/*
 * Bundles an icon with a main colour and a surface colour.
 */
package autos.docar.talleres.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ServiceVisual(
    val icon: ImageVector,
    val color: Color,
    val surface: Color
)
