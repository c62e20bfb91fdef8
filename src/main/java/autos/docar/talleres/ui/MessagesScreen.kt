/*
 * Messages screen built from two view models: the panel sends messages and reports errors,
 * confirmation and the sending flag, while the notifications model supplies inbox pages, the
 * notice snapshot and seen-tracking. The inbox loads on entry, and the callback given to
 * sendMessage flags a reload that runs only after any running load ends. A card shows its notice
 * label only while the snapshot still lists that notice's key.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import autos.docar.talleres.core.network.WorkshopNotice
import autos.docar.talleres.feature.dashboard.WorkshopNotificationsViewModel
import autos.docar.talleres.feature.dashboard.WorkshopPanelUiState
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

/**
 * MESSAGES: a message to Docar's support and the conversation, newest first. A message's notice
 * counts as seen once its card has stayed on screen (viewedMessageModifier).
 */
@Composable
internal fun MessagesScreen(state: WorkshopPanelUiState, panel: WorkshopPanelViewModel, notifications: WorkshopNotificationsViewModel) {
    val inbox by notifications.state.collectAsStateWithLifecycle()
    // Saveable, so a typed draft survives configuration changes; only the send callback clears it.
    var text by rememberSaveable { mutableStateOf("") }
    val viewed: (WorkshopNotice) -> Unit = notifications::viewed
    // Keyed on the notifications instance: the first page loads once on entry and again only if a
    // different model is passed.
    LaunchedEffect(notifications) { notifications.loadInbox() }
    // loadInbox drops a call while a load runs: a message sent meanwhile waits for that load to
    // end, whose page may predate it, and then loads the conversation again.
    var reloadAfterSend by remember { mutableStateOf(false) }
    // Restarts whenever either key changes, so a reload flagged during a load fires when
    // inboxLoading turns false.
    LaunchedEffect(reloadAfterSend, inbox.inboxLoading) {
        if (reloadAfterSend && !inbox.inboxLoading) {
            // Cleared before the call, so each flag gives one reload: two sends during one load
            // still lead to a single reload.
            reloadAfterSend = false
            notifications.loadInbox()
        }
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NotificationSummary(inbox.snapshot?.totals?.messages, inbox.snapshot?.counts?.messages, "mensajes", inbox.stale)
        // Disabled while a load runs, since loadInbox would drop the call then.
        TextButton(onClick = { notifications.refresh(); notifications.loadInbox() }, enabled = !inbox.inboxLoading) { Text("Actualizar") }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.confirmationMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        OutlinedTextField(text, { text = it }, label = { Text("Mensaje para Docar") }, modifier = Modifier.fillMaxWidth())
        // Empty text is not checked here; only state.sendingMessage disables the button. The
        // callback sets reloadAfterSend instead of calling loadInbox directly.
        Button(
            onClick = { panel.sendMessage(text) { text = ""; notifications.refresh(); reloadAfterSend = true } },
            enabled = !state.sendingMessage,
        ) { Text("Enviar mensaje") }
        if (inbox.inboxLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        inbox.inboxError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        inbox.inbox?.messages?.forEach { message ->
            Card(viewedMessageModifier(message.notice, viewed).fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // The page keeps the notice it was loaded with; the label goes once the snapshot drops it.
                    message.notice?.takeIf { notice -> inbox.snapshot?.items?.any { it.key == notice.key } == true }?.let { NoticeLabel(it) }
                    Text("${message.author} · ${message.date}", style = MaterialTheme.typography.labelMedium)
                    Text(message.body)
                }
            }
        }
        // A null hasMore counts as false, so the button shows only when the page says true.
        if (inbox.inbox?.hasMore == true) {
            // more = true asks for older messages beyond those shown; the button is disabled
            // during any load.
            OutlinedButton(onClick = { notifications.loadInbox(more = true) }, enabled = !inbox.inboxLoading) { Text("Ver mensajes anteriores") }
        }
    }
}
