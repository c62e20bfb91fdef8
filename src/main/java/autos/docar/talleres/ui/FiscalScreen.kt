package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Tab row switching between the general and fiscal sections of the workshop profile.
@Composable
fun WorkshopProfileTabs(
    general: @Composable () -> Unit,
    fiscal: @Composable () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across rotation and activity recreation; 0 means
    // general, 1 means fiscal.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    TabRow(
        selectedTabIndex = selectedTab,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
    ) {
        // Child order must match these indices, because TabRow positions its indicator by child
        // index.
        Tab(
            selected = selectedTab == 0,
            onClick = { selectedTab = 0 },
            text = { Text("General") },
            icon = { Icon(AppIcons.Workshop, null, modifier = iconSize) },
            modifier = Modifier.testTag("profile_general_tab"),
        )
        Tab(
            selected = selectedTab == 1,
            onClick = { selectedTab = 1 },
            text = { Text("Fiscal") },
            icon = { Icon(AppIcons.Assignment, null, modifier = iconSize) },
            modifier = Modifier.testTag("profile_fiscal_tab"),
        )
    }
    // Only the selected section stays in composition, so switching tabs drops the other section's
    // remembered state. Any index other than 0 shows fiscal.
    if (selectedTab == 0) general() else fiscal()
}
