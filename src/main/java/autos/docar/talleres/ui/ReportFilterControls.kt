/*
 * Renders the period and grouping controls of a report screen as Compose widgets that keep no
 * selection of their own. The caller owns the selected period key and group key and receives
 * changes through callbacks. ReportPeriodSelector lays the fixed list of periods out as a grid of
 * tiles. Its column count depends on the available width and the font scale. ReportFilterActions
 * shows a filter button, a reset button and a grouping dropdown in one row of equal height, and
 * keeps only the menu's open state locally. Both widgets match items by string key, so the keys
 * passed in must be the same strings used in the lists.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarPurple

/**
 * Each entry carries a key, a tile label and an icon. The key is what onSelect receives and what
 * selected is compared against. List order is the tile order, read row by row in the grid.
 */
private val periods = listOf(
    ReportPeriod("all", "Todos", Icons.Default.History),
    ReportPeriod("today", "Día", Icons.Default.Today),
    ReportPeriod("week", "Semana", Icons.Default.DateRange),
    ReportPeriod("month", "Mes", Icons.Default.CalendarMonth),
    ReportPeriod("range", "Rango", Icons.Default.EditCalendar)
)

/**
 * Draws a heading and one selectable tile per period. A tile is highlighted when its key equals
 * selected, and a selected value that matches no key leaves every tile plain. Tapping any tile
 * calls onSelect with its key, even if that tile is already active.
 */
@Composable
fun ReportPeriodSelector(selected: String, onSelect: (String) -> Unit) {
    Text(
        "Período de consulta",
        color = docarPurple,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge
    )
    // selectableGroup, together with the Role.RadioButton on each tile, lets accessibility
    // services treat the tiles as one radio group.
    BoxWithConstraints(Modifier.fillMaxWidth().selectableGroup()) {
        // Cinco columnas si caben a la escala de fuente actual; si no, tres.
        val scale = LocalDensity.current.fontScale
        // The reference width grows with the font scale, so larger text switches to the narrower
        // layout sooner. At scale 1.0, five columns need at least 392dp; at scale 1.3 they need
        // about 500dp.
        val refRowWidth = 360.dp * scale
        val columns = if (maxWidth >= refRowWidth + 32.dp) 5 else 3
        // The 8dp gaps between cells are subtracted before dividing. For example, 400dp with five
        // columns gives (400 - 32) / 5 = 73.6dp, and with three columns gives (400 - 16) / 3 =
        // 128dp.
        val cellWidth = (maxWidth - 8.dp * (columns - 1)) / columns
        Column(
            Modifier,
            Arrangement.spacedBy(8.dp),
            Alignment.Start
        ) {
            // With three columns the five periods split into a row of three and a row of two, and
            // the centred arrangement places the shorter row in the middle. Each row takes the
            // minimum intrinsic height of its tallest tile. The tiles then fill that height, so
            // they stay equal when a label wraps.
            periods.chunked(columns).forEach { rowPeriods ->
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    Alignment.Top
                ) {
                    rowPeriods.forEach { period ->
                        val active = period.key == selected
                        val tileShape = RoundedCornerShape(14.dp)
                        // clip comes before selectable so the touch ripple follows the rounded
                        // shape. The test tag is built from the key, for example
                        // report-period-week. The active tile gets a purple background with white
                        // content; the others get white with blue content.
                        Surface(
                            Modifier.width(cellWidth).fillMaxHeight().clip(tileShape).selectable(selected = active, role = Role.RadioButton) { onSelect(period.key) }.testTag("report-period-${period.key}"),
                            tileShape,
                            if (active) docarPurple else Color.White,
                            if (active) Color.White else docarBlue
                        ) {
                            // The Box lets the check mark sit over the top-end corner without
                            // moving the icon and label. The 74dp minimum keeps tiles with short
                            // labels from shrinking below the others.
                            Box { Column(
                                Modifier.fillMaxWidth().heightIn(min = 74.dp).padding(horizontal = 4.dp, vertical = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically)
                            ) {
                                Icon(period.icon, null, Modifier.size(23.dp))
                                Text(period.label, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
                            }
                            // Adds a check mark to the active tile, so the selection is shown by
                            // more than a colour change.
                            if (active) Icon(Icons.Default.Check, null, Modifier.align(Alignment.TopEnd).padding(4.dp).size(12.dp)) }
                        }                    }
                }
            }
        }
    }
}

// TooltipBox, rememberTooltipState and TooltipDefaults are still experimental in Material 3.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportFilterActions(
    groupBy: String,
    groups: List<Pair<String, String>>,
    onFilter: () -> Unit,
    onGroup: (String) -> Unit,
    resetEnabled: Boolean = false,
    onReset: () -> Unit = {}
) {
    // This is the only local state: whether the grouping menu is open. Everything else comes from
    // the caller. resetEnabled defaults to false, so callers that omit it get a reset button that
    // stays disabled.
    var groupMenuExpanded by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This header row mirrors the action row below. Two weight-1 labels on either side of a
        // 48dp spacer line up over the filter button, the 48dp reset control and the group button.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp),
            Alignment.Top
        ) {
            Text(
                "Filtros",
                Modifier.weight(1f),
                color = docarPurple,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.width(48.dp))
            Text(
                "Agrupar por",
                Modifier.weight(1f),
                color = docarBlue,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // IntrinsicSize.Min, combined with fillMaxHeight on every child, gives all three controls
        // the height of the tallest one, and never less than 52dp.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            Arrangement.spacedBy(8.dp),
            Alignment.Top
        ) {
            // This modifier is built inside the Row scope because weight is only available there.
            // Only the filter button uses it; the reset and group controls set their own sizes.
            val actionHeight = Modifier
                .weight(1f)
                .fillMaxHeight()
                .heightIn(min = 52.dp)
            FilledTonalButton(
                onClick = onFilter,
                modifier = actionHeight
                    .testTag("report-filters"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = docarPurple.copy(alpha = .12f),
                    contentColor = docarPurple
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp)
            ) {
                Text("Filtrar")
            }
            // The tooltip box fixes the reset control at 48dp wide and stretches it to the row
            // height. The tooltip gives a fuller description than the short button text.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text("Quitar los filtros") } }, state = rememberTooltipState(),
                modifier = Modifier.width(48.dp).fillMaxHeight()
            ) {
                // The grouping menu is closed before onReset runs, so an open menu does not stay
                // up after a reset. While resetEnabled is false, the button ignores taps.
                FilledTonalIconButton(
                    onClick = { groupMenuExpanded = false; onReset() },
                    Modifier.fillMaxSize().heightIn(min = 52.dp).testTag("report-reset"),
                    enabled = resetEnabled,
                    shape = RoundedCornerShape(14.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = docarPurple.copy(alpha = .12f),
                        contentColor = docarPurple
                    )
                ) { Text("Limpiar", style = MaterialTheme.typography.labelSmall) }
            }
            // This Box is the anchor for the DropdownMenu, so the menu opens at the group button.
            Box(
                Modifier.weight(1f).fillMaxHeight(),
            ) {
                FilledTonalButton(
                    onClick = { groupMenuExpanded = true },
                    modifier = Modifier
                        .fillMaxSize()
                        .heightIn(min = 52.dp)
                        .testTag("report-group"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = docarBlue.copy(alpha = .08f),
                        contentColor = docarBlue
                    ),
                    contentPadding = PaddingValues(
                        horizontal = 10.dp,
                        vertical = 10.dp
                    )
                ) {
                    Icon(Icons.Default.ViewAgenda, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    // Shows the label of the first pair whose key equals groupBy, or the raw key
                    // if none matches. For example, with groups [("day", "Día")], groupBy "day"
                    // shows Día and groupBy "x" shows x. Weight 1 gives the text the space left
                    // between the two icons.
                    Text(
                        groups.find { it.first == groupBy }?.second ?: groupBy,
                        Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold
                    )
                    Icon(Icons.Default.ArrowDropDown, null, Modifier.size(18.dp))
                }
                // Dismissing the menu by tapping outside it only closes the menu; it does not call
                // onGroup.
                DropdownMenu(
                    groupMenuExpanded,
                    { groupMenuExpanded = false }) {
                    // Each item closes the menu and then reports its key. Choosing the current
                    // group again still calls onGroup, and an empty groups list opens an empty
                    // menu.
                    groups.forEach { (key, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                groupMenuExpanded = false; onGroup(key)
                            })
                    }
                }
            }
        }
    }
}
