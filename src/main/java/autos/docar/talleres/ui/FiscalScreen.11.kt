package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalStampBalance
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarRed
import java.text.NumberFormat
import java.util.Locale

// Draws the fiscal stamp balance card and its status messages.
@Composable
private fun ColumnScope.FiscalBalanceCard(
    balance: FiscalStampBalance, quantity: Long?, color: Color, error: String?,
    enabled: Boolean, onRefresh: () -> Unit, busy: Boolean
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.ConfirmationNumber, null, tint = color)
            Text("4. Timbres disponibles", fontWeight = FontWeight.Bold, color = docarBlue)
        }
        Text(
            if (balance.testMode) "MODO DE PRUEBA" else "Emisión real",
            Modifier.testTag("fiscal_balance_mode"), fontWeight = FontWeight.Bold, color = docarBlue
        )
        if (balance.rfc.isNotBlank()) Text("RFC: ${balance.rfc}", style = MaterialTheme.typography.bodySmall)
        // A null quantity means never queried. Counts use es-MX grouping, e.g. 12345 -> "12,345".
        Text(
            quantity?.let { NumberFormat.getIntegerInstance(Locale("es", "MX")).format(it) } ?: "Sin consultar",
            Modifier.testTag("fiscal_balance_quantity"), style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold, color = color
        )
        // Only shown once a quantity exists; on an error status or a stale balance the figure is
        // labelled as the last confirmed value, not a fresh one.
        quantity?.let { Text(if (balance.status == "error" || balance.stale) "Último saldo confirmado" else "Saldo confirmado por iTAdmin") }
        when {
            // Order matters: an expired package wins over a zero or low count, and zero is checked
            // before the low band, so the amber warning only covers 1 to 10 (and any negative
            // count).
            balance.expired -> Text("Paquete vencido · solicita renovación a Docar", Modifier.testTag("fiscal_balance_expired"), color = docarRed)
            quantity == 0L -> Text("Sin timbres · solicita una recarga a Docar", color = docarRed)
            quantity != null && quantity <= 10 -> Text("Saldo bajo · prepara tu próxima recarga", color = docarAmber)
        }
        // The missing-validity note only appears once a quantity is known.
        if (balance.validUntil.isNotBlank()) Text("Vigencia: ${balance.validUntil}", style = MaterialTheme.typography.bodySmall)
        else if (quantity != null) Text("Vigencia no informada por el proveedor", style = MaterialTheme.typography.bodySmall)
        if (balance.checkedAt.isNotBlank()) {
            // checkedAt is printed as given and only labelled UTC, never converted.
            Text("Consultado: ${balance.checkedAt} UTC", style = MaterialTheme.typography.bodySmall)
        }
        // A caller-supplied error replaces the balance message, so only one status line is shown.
        if (error != null) Text(error, Modifier.testTag("fiscal_balance_error"), color = docarRed)
        else if (balance.status == "error" || !balance.available) Text(balance.message, color = docarAmber)
        // The button stays disabled whenever the balance reports unavailable, even if the caller
        // passes enabled = true. The busy flag only swaps the content.
        OutlinedButton(
            onClick = onRefresh, enabled = enabled && balance.available,
            modifier = Modifier.fillMaxWidth().testTag("fiscal_balance_refresh")
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(Icons.Default.Refresh, null)
            Text(if (busy) " Consultando..." else " Actualizar saldo")
        }
        Text(
            "Consulta informativa del proveedor; no consume timbres ni sustituye la validación del CSD.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
