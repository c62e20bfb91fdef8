package autos.docar.talleres.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class equality compares all five fields, including the icon and both colours.
 */
internal data class BudgetStatusOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val surface: Color,
)
