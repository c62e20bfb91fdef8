/*
 * Renders a card that lists the four service dates of a workshop job, each under its own label,
 * and ends with a footnote giving the timezone. Missing dates show a pending placeholder, and
 * nothing is drawn when no dates are supplied.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopServiceDates

@Composable
fun ServiceDatesCard(
    dates: WorkshopServiceDates?
) {
    // Returning before Card means a null dates object draws nothing at all, not an empty card.
    if (dates == null) return
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    Icons.Default.DateRange,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    "Fechas del servicio",
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The pairs fix the display order as issued, received, started, finished, and each
            // pair is destructured into one label text and one value text.
            listOf(
                "Emisión del presupuesto" to dates.issued,
                "Recepción del vehículo" to dates.received,
                "Inicio del trabajo" to dates.started,
                "Finalización del trabajo" to dates.finished
            ).forEach { (label, value) ->
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // A null value becomes empty through orEmpty, and an empty or whitespace-only
                // string then shows the placeholder, so both null and "  " read as pending.
                Text(
                    value.orEmpty().ifBlank { "Pendiente / no registrada" },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // With a null timezone the sentence still renders, just with nothing between the colon
            // and the period.
            Text(
                "Zona horaria: ${dates.timezone.orEmpty()}. Finalización no equivale a entrega. Los PDFs ya emitidos conservan sus fechas.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
