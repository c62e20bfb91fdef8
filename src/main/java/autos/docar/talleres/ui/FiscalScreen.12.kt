package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.ui.theme.DocarTypography
import autos.docar.talleres.ui.theme.docarBlue

/**
 * Shows one of three states: an active transition, a request prompt when a change can be
 * requested, or a note that no change folio is needed. While busy, the request and confirm buttons
 * are disabled; the dialog's cancel button is not.
 */
@Composable
fun IssuerChangeCard(profile: FiscalProfile, busy: Boolean, onRequest: () -> Unit, onAction: (String) -> Unit) {
    val transition = profile.transition
    // Holds the action waiting for confirmation; empty means no dialog is shown.
    var confirm by remember(profile.revision, transition?.revision) { mutableStateOf("") }
    // A null transition yields null, which is not in the list, so active is false.
    val active = transition?.state in listOf("pending", "approved")
    Card(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(containerColor = docarBlue.copy(alpha = 0.07f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title follows canRequestChange even while a transition is shown.
            Text(
                if (profile.canRequestChange) "Cambio fiscal excepcional" else "Proceso fiscal",
                style = DocarTypography.titleMedium,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
            )
            // The null check lets the compiler smart-cast transition; active alone does not.
            if (active && transition != null) {
                // Falls back to the profile's current RFC when the transition carries no new one.
                Text("${transitionKind(transition.kind)}: ${transition.newRfc ?: profile.rfc}")
                Text("Folio ${transition.folio} · ${transitionState(transition.state)}", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                if (transition.state == "pending_backup_review") {
                    Text("Revisa el respaldo de seguridad y confirma la recepción.", style = DocarTypography.bodyMedium)
                    Button(onClick = { confirm = "ack-backup" }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Confirmar respaldo revisado") }
                }
                if (transition.fileName != null) {
                    Text(transition.fileName, style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (profile.canRequestChange) {
                Text("Este registro anterior cuenta con conservación para baja fiscal. Por eso el cambio requiere autorización explícita de Northwind para proteger altas, folios, respaldos y continuidad ante el SAT.", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                Text("El proceso incluye folio, revisión de Northwind, sellado de respaldos, batería completa de certificados y validación antes de usar el nuevo emisor en producción. El CSD de cancelación se registra después en Certificados.", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                Button(onClick = onRequest, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Solicitar autorización") }
            } else {
                Text(
                    "No hay conservación fiscal anterior en este expediente. No es necesario crear un folio de cambio. Northwind revisará cualquier error directamente con el SAT o con la institución correspondiente.",
                    style = DocarTypography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }

    // The dialog's confirm, cancel and dismiss all reset confirm to empty, closing it. The dialog
    // state is also reset when profile.revision or the transition's revision changes.
    if (confirm.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                Button(onClick = { onAction(confirm); confirm = "" }, enabled = !busy) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = "" }) { Text("Cancelar") }
            },
            title = {
                Text(transition?.folio?.let { "Folio $it" } ?: "Confirmar acción")
            },
            text = {
                Text(
                    if (confirm == "ack-backup") "Confirma que revisaste el respaldo de seguridad." else "¿Deseas continuar?",
                    style = DocarTypography.bodyMedium,
                )
            },
        )
    }
}
