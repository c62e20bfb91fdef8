package autos.docar.talleres.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CarRepair
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Icons named by what they stand for in the screens, from material-icons-extended. */
internal object AppIcons {
    val Workshop: ImageVector = Icons.Filled.CarRepair
    /** Auto-mirrored: it flips in right-to-left layouts. */
    val Assignment: ImageVector = Icons.AutoMirrored.Filled.Assignment
}

/** The size of an icon beside a tab's text. */
internal val iconSize = Modifier.size(20.dp)
