/*
 * Describes how a budget status is shown, pairing its server key with a Spanish label, an icon and
 * two colours, with BUDGET_STATUS_OPTIONS fixing the four entries in order.
 */
package autos.docar.talleres.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed

/**
 * One status for display. Key is the server's value for it, and label and icon are what the user
 * sees. Surface is always color at alpha .12, a translucent tint of the same hue, so approved
 * pairs docarGreen with docarGreen at .12.
 */
internal data class BudgetStatusOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val surface: Color,
)

/** The budget statuses a service's budget takes, as the server keys them, in the order CLIENTS offers them. */
internal val BUDGET_STATUS_OPTIONS = listOf(
    BudgetStatusOption("no_budget", "Sin presupuesto", Icons.Default.RemoveCircleOutline, docarBlue, docarBlue.copy(alpha = .12f)),
    BudgetStatusOption("pending", "Pendiente de aprobación", Icons.Default.Schedule, docarAmber, docarAmber.copy(alpha = .12f)),
    BudgetStatusOption("approved", "Aprobado", Icons.Default.CheckCircle, docarGreen, docarGreen.copy(alpha = .12f)),
    BudgetStatusOption("rejected", "Rechazado", Icons.Default.Cancel, docarRed, docarRed.copy(alpha = .12f)),
)
