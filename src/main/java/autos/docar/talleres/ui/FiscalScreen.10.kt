package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalStampBalance
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed

// Card tinted by the stamp balance status; draws nothing while no balance is known.
@Composable
fun FiscalBalanceCard(
    balance: FiscalStampBalance?,
    busy: Boolean,
    error: String?,
    enabled: Boolean,
    onRefresh: () -> Unit,
) {
    // With no balance nothing is drawn, so an error passed alongside it is not shown either.
    balance ?: return
    val quantity = balance.quantity
    val statusColor = when {
        // Expired or zero balance is red, even when quantity is unknown; an unknown quantity on a
        // valid balance falls through to green.
        balance.expired || quantity == 0L -> docarRed
        // Any count up to 10 that is not zero turns amber.
        quantity != null && quantity <= 10 -> docarAmber
        else -> docarGreen
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = statusColor.copy(alpha = .07f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Saldo de timbres",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    quantity?.let { "$it" } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                    color = statusColor,
                    fontWeight = FontWeight.Bold,
                )
            }
            val validTo = balance.validTo
            if (balance.expired || validTo != null) {
                Text(
                    buildString {
                        if (balance.expired) append("Vigencia vencida") else append("Vigencia hasta ")
                        // Expired gives "Vigencia vencida: <date>"; otherwise validTo is non-null
                        // here, giving "Vigencia hasta <date>".
                        validTo?.let { if (balance.expired) append(": $it") else append(it) }
                        // Underscores become spaces, so "A_B" is shown as "A B".
                        append(" · ").append(balance.identificationSource.replace('_', ' '))
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (balance.usageRate != null || balance.incomplete) {
                Text(
                    buildString {
                        // toInt() drops any fraction, so 87.9 is shown as "Uso: 87%".
                        balance.usageRate?.let { append("Uso: ${it.toInt()}%") }
                        if (balance.incomplete) {
                            // The separator is added only when the usage text was written first.
                            if (isNotEmpty()) append(" · ")
                            append("Respuesta parcial del proveedor")
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (error != null) Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRefresh, enabled = enabled) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // Only the label reflects busy; clicks are gated by enabled alone.
                Text(if (busy) "Consultando…" else "Actualizar saldo")
            }
        }
    }
}
