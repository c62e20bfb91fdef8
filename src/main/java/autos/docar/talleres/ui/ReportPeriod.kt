/*
 * Bundles a key, a display label and an icon for one report period.
 */
package autos.docar.talleres.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ReportPeriod(
    val key: String,
    val label: String,
    val icon: ImageVector
)
