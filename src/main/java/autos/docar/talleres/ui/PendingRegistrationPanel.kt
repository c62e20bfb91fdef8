/*
 * Renders a card for a registration attempt awaiting confirmation, offering a check instead of
 * resubmitting. The caller holds all state, passing the attempt, a busy flag and any storage
 * error, and receives clicks via onCheck and the optional onClose.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import autos.docar.talleres.feature.dashboard.RegistrationAttempt

@Composable
fun PendingRegistrationPanel(
    pending: RegistrationAttempt?,
    busy: Boolean,
    storageError: String?,
    onCheck: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("pending-registration"),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Registro por confirmar", style = MaterialTheme.typography.titleLarge)
            // A non-null storageError replaces the reassurance text, so the user sees the error
            // instead.
            Text(
                storageError ?: "Tus datos están conservados. Comprobaremos si el servicio ya se guardó antes de volver a enviarlo, para evitar duplicados.",
            )
            // The request id line appears only for a non-null attempt; the check button shows
            // regardless.
            pending?.let { attempt ->
                Text("Folio técnico: ${attempt.requestId}", style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while busy or whenever storageError is set, so onCheck fires only with no
            // check running and no error shown.
            Button(
                onClick = onCheck,
                enabled = !busy && storageError == null,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("check-registration"),
            ) {
                Text(if (busy) "Comprobando…" else "Comprobar registro")
            }
            // The close button appears only when the caller supplies onClose, and is disabled
            // while busy.
            onClose?.let { close ->
                TextButton(onClick = close, enabled = !busy) { Text("Cerrar") }
            }
        }
    }
}
