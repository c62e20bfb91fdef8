/*
 * Builds the signed-in workshop's panel: a Scaffold whose top bar holds the session header, whose
 * bottom bar lists every WorkshopDestination, and whose body shows the chosen one's screen. Three
 * view models come from viewModel(), so they outlive recomposition. The panel's state feeds every
 * screen, and the notifications' counts feed the bar's badges. HomeScreen reads the panel state
 * for metrics, alerts, the distinction, recent activity and evidence still waiting to upload, and
 * its shortcut buttons change the destination through onOpen. cardMoment turns the server's UTC
 * stamps into the workshop's local time for the activity list.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.core.network.MeData
import autos.docar.talleres.core.network.WorkshopServiceDates
import autos.docar.talleres.feature.dashboard.WorkshopPanelUiState
import autos.docar.talleres.feature.dashboard.WorkshopNotificationsViewModel
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import autos.docar.talleres.feature.dashboard.WorkshopReportsViewModel
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The signed-in workshop: its session, the panel's destinations and the one on show.
 */
@Composable
internal fun WorkshopPanel(session: MeData, onLogout: () -> Unit) {
    // viewModel() returns the same instance for this owner on every recomposition, and the state
    // flow is collected only while the lifecycle is at least started.
    val panel: WorkshopPanelViewModel = viewModel()
    val state by panel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration; it starts at HOME.
    var destination by rememberSaveable { mutableStateOf(WorkshopDestination.HOME) }
    val notifications: WorkshopNotificationsViewModel = viewModel()
    val reports: WorkshopReportsViewModel = viewModel()
    // Null until the notifications hold a snapshot; until then every badge gets a null count.
    val counts = notifications.state.collectAsStateWithLifecycle().value.snapshot?.counts
    // Keyed on the user and company ids, so binding runs once per account rather than on each
    // recomposition, and runs again if the session's account changes.
    LaunchedEffect(session.user.id, session.user.companyId) {
        panel.bindRegistrationAccount(session.user.id, session.user.companyId)
        notifications.bindAccount(session.user.id)
    }
    Scaffold(
        // Signing out drops the history loaded, so the next account never sees this one's.
        topBar = { SessionHeader(session) { reports.clear(); onLogout() } },
        bottomBar = {
            NavigationBar {
                // The bar lists the entries in their declared order, each tinted with its own
                // colour when selected.
                WorkshopDestination.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = destination == entry,
                        onClick = { destination = entry },
                        icon = {
                            val count = when (entry) {
                                // Only clients, reports and messages carry a badge count; every
                                // other entry gets null.
                                WorkshopDestination.CLIENTS -> counts?.clients
                                WorkshopDestination.REPORTS -> counts?.reports
                                WorkshopDestination.MESSAGES -> counts?.messages
                                else -> null
                            }
                            NotificationNavigationIcon(entry.icon, entry.label, count)
                        },
                        label = { Text(entry.label) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = entry.color, selectedTextColor = entry.color),
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Every screen receives the same panel state and view model; only HOME is given a way
            // to change the destination.
            when (destination) {
                WorkshopDestination.HOME -> HomeScreen(state, panel, notifications, onOpen = { destination = it })
                WorkshopDestination.CLIENTS -> ClientsScreen(state, panel)
                WorkshopDestination.PROFILE -> ProfileScreen(state, panel)
                WorkshopDestination.REPORTS -> ReportsScreen(reports, state, panel)
                WorkshopDestination.MESSAGES -> MessagesScreen(state, panel, notifications)
            }
        }
    }
}

/**
 * The home tab: a header with the service total and refresh, banners, shortcuts to the other tabs,
 * alerts, the distinction, recent activity and the evidence awaiting upload.
 */
@Composable
private fun HomeScreen(state: WorkshopPanelUiState, panel: WorkshopPanelViewModel, notifications: WorkshopNotificationsViewModel, onOpen: (WorkshopDestination) -> Unit) {
    // Both helpers are remembered per panel and invoked as functions below: refresh() from the
    // header, and discard(requestId) for each pending file.
    val refresh = remember(panel) { Refresh(panel) }
    // One bound reference closes either banner.
    val clearMessage: () -> Unit = panel::clearMessage
    val discard = remember(panel) { DiscardPendingEvidence(panel) }
    val data = state.data
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Falls back to generic titles while no data is loaded. stale is true only when an error
        // is showing over data loaded earlier.
        ServiceCountHeader(
            title = data?.profile?.name ?: "Inicio",
            subtitle = data?.profile?.distinction?.label ?: "Panel del taller",
            total = data?.metrics?.customerServices,
            countLabel = "servicios",
            countDescription = "Servicios registrados",
            color = WorkshopDestination.HOME.color,
            tag = "home_header",
            stale = state.errorMessage != null && data != null,
        ) {
            // Refreshes the panel and the notifications together; it is disabled while loading, so
            // presses don't stack.
            TextButton(onClick = { refresh(); notifications.refresh() }, enabled = !state.loading) { Text("Actualizar") }
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error banner also carries the request id, shown as its folio when present.
        state.errorMessage?.let { error ->
            Banner(error, state.requestId, MaterialTheme.colorScheme.errorContainer, clearMessage)
        }
        state.confirmationMessage?.let { Banner(it, null, MaterialTheme.colorScheme.secondaryContainer, clearMessage) }
        // Shortcuts, alerts, distinction and activity need loaded data; the pending evidence below
        // does not.
        data?.let {
            val metrics = it.metrics
            // Active and ready services both open the clients tab; evidence opens reports, and
            // messages opens its own tab.
            HomeActionButton("Servicios activos", Icons.Default.Build, WorkshopDestination.CLIENTS.color, "home_active", metrics.activeServices) { onOpen(WorkshopDestination.CLIENTS) }
            HomeActionButton("Listos para entrega", Icons.Default.CheckCircle, docarGreen, "home_ready", metrics.readyServices) { onOpen(WorkshopDestination.CLIENTS) }
            HomeActionButton("Evidencias", Icons.Default.PhotoLibrary, WorkshopDestination.REPORTS.color, "home_evidence", metrics.evidenceCount) { onOpen(WorkshopDestination.REPORTS) }
            HomeActionButton("Mensajes", Icons.AutoMirrored.Filled.Chat, WorkshopDestination.MESSAGES.color, "home_messages", metrics.messageCount) { onOpen(WorkshopDestination.MESSAGES) }
            // Alerts with level "danger" get the error container; every other level gets the
            // surface variant.
            it.alerts.forEach { alert ->
                Card(colors = CardDefaults.cardColors(containerColor = if (alert.level == "danger") MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(alert.title, style = MaterialTheme.typography.titleSmall)
                        Text(alert.message, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            val distinction = it.profile.distinction
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Distintivo: ${distinction.label}", style = MaterialTheme.typography.titleSmall)
                    Text(distinction.summary, style = MaterialTheme.typography.bodyMedium)
                    // The next-level line is left out when nextLevelLabel is blank.
                    if (distinction.nextLevelLabel.isNotBlank()) {
                        Text("Siguiente: ${distinction.nextLevelLabel}. ${distinction.nextLevelSummary}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The heading shows only when there is activity to list under it.
            if (it.activities.isNotEmpty()) Text("Actividad reciente", style = MaterialTheme.typography.titleMedium)
            it.activities.forEach { activity ->
                Column {
                    Text(activity.title, style = MaterialTheme.typography.bodyMedium)
                    // The date goes through cardMoment: in a zone six hours behind UTC,
                    // "2026-12-16 18:33:46" shows as "16/12/2026 12:33".
                    Text("${activity.detail} · ${cardMoment(activity.date)}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // This sits outside data?.let, so evidence waiting to upload shows even when the panel's
        // data failed to load.
        if (state.pendingEvidence.isNotEmpty()) {
            Text("Evidencias pendientes de subir", style = MaterialTheme.typography.titleMedium, color = docarRed)
            state.pendingEvidence.forEach { pending ->
                Row(Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text(pending.title)
                        Text(pending.filename, style = MaterialTheme.typography.bodySmall)
                    }
                    // Discard and retry both stay disabled while an upload is under way.
                    TextButton(onClick = { discard(pending.requestId) }, enabled = !state.uploadingEvidence) { Text("Descartar") }
                }
            }
            OutlinedButton(onClick = { panel.retryPendingEvidence() }, enabled = !state.uploadingEvidence) { Text("Reintentar envío") }
        }
    }
}

/**
 * A message card: the folio line shows only for a non-null request id, and Cerrar calls onClose.
 */
@Composable
private fun Banner(text: String, requestId: String?, color: androidx.compose.ui.graphics.Color, onClose: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = color)) {
        Column(Modifier.padding(12.dp)) {
            Text(text)
            requestId?.let { Text("Folio: $it", style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = onClose) { Text("Cerrar") }
        }
    }
}

/**
 * The server's UTC stamp ("2026-12-16 18:33:46") as the service cards show a moment: dd/MM/yyyy
 * HH:mm in the workshop's zone. Text that is no such stamp is shown as it came.
 */
private fun cardMoment(stamp: String): String =
    runCatching { CARD_MOMENT.format(LocalDateTime.parse(stamp, SERVER_STAMP).toInstant(ZoneOffset.UTC)) }.getOrDefault(stamp)

/**
 * Parses the server's stamps, which carry no zone; cardMoment reads them as UTC.
 */
private val SERVER_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
/**
 * withZone is what lets an Instant be formatted by this pattern, and it sets the zone from a
 * default-constructed WorkshopServiceDates. Both formatters are built once, when the file's class
 * is first used.
 */
private val CARD_MOMENT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of(WorkshopServiceDates().timezone))
