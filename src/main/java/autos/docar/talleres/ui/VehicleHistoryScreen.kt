/*
 * Shows a service's vehicle history read from VehicleHistoryRepository and lets the workshop
 * register the service's warranty or resolve warranty returns. One LaunchedEffect keyed on
 * serviceId and a refresh counter loads the history. A successful save and the setter handed to
 * resolveWarranty both change that counter, so the lists are read again. The screen's state lives
 * in remembered variables: busy disables the save and resolve buttons while one runs, action holds
 * the open history dialog, registering shows the warranty form, and resolving names the single
 * return whose resolution form is open. saveWarranty and resolveWarranty run in the composition's
 * coroutine scope and report back only through the lambdas passed to them.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.VehicleHistory
import autos.docar.talleres.core.network.VehicleVisit
import autos.docar.talleres.core.network.WarrantySettings
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.feature.dashboard.VehicleHistoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A service's vehicle history: the history actions on the service (a new service seeded from it,
 * handed to onSeed), the vehicle's warranties and the form that registers the service's own, the
 * vehicle's other visits, and its warranty returns, each of which can be resolved.
 */
@Composable
internal fun VehicleHistoryScreen(serviceId: Long, onSeed: (WorkshopCustomerServiceRequest) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the same repository survives recompositions and is rebuilt only if the
    // context changes.
    val repository = remember(context) { VehicleHistoryRepository(context) }
    val scope = rememberCoroutineScope()
    // Only its changes matter: each new value restarts the load below.
    var refresh by remember { mutableIntStateOf(0) }
    // Null until the first load succeeds; a failed reload keeps the history already shown.
    var history by remember { mutableStateOf<VehicleHistory?>(null) }
    // Set by a failed load, save or resolution, and cleared only when a save or resolution starts,
    // so a later successful reload still shows it.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Key of the history action whose dialog is open, or null when none is.
    var action by remember { mutableStateOf<String?>(null) }
    var registering by remember { mutableStateOf(false) }
    // Id of the warranty return whose resolution form is open; because it holds one id, opening
    // another return's form closes the first.
    var resolving by remember { mutableStateOf<Long?>(null) }
    // A saved or resolved warranty bumps refresh, which reads the history again.
    LaunchedEffect(serviceId, refresh) {
        // CancellationException is rethrown, so leaving the screen or a new key cancels the load
        // quietly instead of showing it as an error.
        try { history = repository.history(serviceId) } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message }
    }
    TextButton(onClick = onBack) { Text("Volver al servicio") }
    Text("Historial del vehículo", style = MaterialTheme.typography.titleLarge)
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Until a history arrives the screen stops here, showing only the back button, the title and
    // any error.
    val loaded = history ?: return
    val service = loaded.service
    Text("${service.reference} · ${service.vehicle} · ${service.vehiclePlate} · ${service.odometer} km")
    loaded.reportRow?.let { row ->
        // "Cobro e informe" belongs to billing; the other actions prepare a new service.
        HistoryActionsMenu(row, onAction = { if (it != "billing") action = it }, onShare = null)
        // The dialog hands its prepared request to onSeed; closing it or going to the history
        // clears action.
        action?.let { HistoryActionDialog(row, it, onClose = { action = null }, onReady = onSeed, onHistory = { action = null }) }
    }
    Text("Garantías", style = MaterialTheme.typography.titleMedium)
    if (loaded.warranties.isEmpty()) Text("Sin garantías registradas.")
    // The km limit is added only when maxOdometer is present: 20000 gives " o 20000 km", and null
    // gives an empty string.
    loaded.warranties.forEach { Text("${it.statusLabel} · ${it.coverage} · hasta ${it.endDate}${it.maxOdometer?.let { km -> " o $km km" }.orEmpty()}") }
    if (registering) {
        // Starts from the service's warranty, or else the workshop's settings.
        val terms = service.warranty?.settings() ?: loaded.warrantySettings ?: WarrantySettings()
        // These remembers sit inside the if, so the edits are forgotten when the form closes and a
        // reopened form starts again from terms.
        var duration by remember { mutableStateOf(terms.duration.toString()) }
        var km by remember { mutableStateOf(terms.km.toString()) }
        var coverage by remember { mutableStateOf(terms.coverage) }
        var conditions by remember { mutableStateOf(terms.conditions) }
        // The start odometer comes from the current warranty, or else from the service's own
        // reading.
        var odometer by remember { mutableStateOf((service.warranty?.startOdometer ?: service.odometer).toString()) }
        var start by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        // Number fields keep digits only and cap their length: typing "12a345" into duration
        // leaves "1234". The label follows terms.unit: months, or days for anything else.
        FormField(if (terms.unit == "months") "Duración (meses)" else "Duración (días)", duration, KeyboardType.Number) { duration = it.filter(Char::isDigit).take(4) }
        FormField("Kilómetros de garantía", km, KeyboardType.Number) { km = it.filter(Char::isDigit).take(7) }
        FormField("Cobertura", coverage) { coverage = it }
        FormField("Condiciones", conditions) { conditions = it }
        FormField("Kilometraje inicial", odometer, KeyboardType.Number) { odometer = it.filter(Char::isDigit).take(7) }
        // A blank start is passed with its flag false; the hint says the warranty then runs from
        // delivery.
        FormField("Inicio (AAAA-MM-DD; vacío: desde la entrega)", start) { start = it }
        FormField("Motivo", reason) { reason = it }
        // The button is enabled only with the three number fields filled. They hold at most seven
        // digits (9999999 at most), so toIntOrNull below always gets a number.
        Button(onClick = {
            busy = true
            error = null
            scope.launch {
                // register is called only when saveWarranty yields a warranty. On success the form
                // closes and refresh++ reloads the history.
                saveWarranty(
                    duration.toIntOrNull(), km.toIntOrNull(), true, service.warranty, odometer.toIntOrNull(),
                    { _, warranty -> warranty?.let { repository.register(serviceId, it) } },
                    { registering = false; refresh++ }, { busy = it }, { error = it },
                    terms.unit, coverage, conditions, start.isNotBlank(), start.trim(), reason,
                )
            }
        }, enabled = !busy && duration.isNotEmpty() && km.isNotEmpty() && odometer.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Guardar garantía") }
        // Closing the form drops its remembered edits.
        TextButton(onClick = { registering = false }) { Text("Cancelar garantía") }
    } else {
        // The label tells whether the service already has a warranty to change.
        OutlinedButton(onClick = { registering = true }) { Text(if (service.warranty == null) "Registrar garantía" else "Cambiar garantía") }
    }
    Text("Otras visitas del vehículo", style = MaterialTheme.typography.titleMedium)
    if (loaded.visits.isEmpty()) Text("Sin otras visitas de este vehículo.")
    loaded.visits.forEach { VisitCard(it) }
    // A null list of returns counts as none, and the heading shows only when there is at least
    // one.
    val returns = loaded.warrantyReturns.orEmpty()
    if (returns.isNotEmpty()) Text("Reingresos por garantía", style = MaterialTheme.typography.titleMedium)
    returns.forEach { visit ->
        VisitCard(visit) {
            if (resolving != visit.id) {
                TextButton(onClick = { resolving = visit.id }) { Text("Resolver garantía de ${visit.reference}") }
            } else {
                // The note is remembered inside the open form, so it is lost when resolving moves
                // to another return or is cleared.
                var note by remember { mutableStateOf("") }
                FormField("Nota de la resolución", note) { note = it }
                // Each button sends its decision key with the note. resolveWarranty gets refresh
                // both to read and to set, and passing false to its callback closes the form.
                listOf("approved" to "Aprobar garantía", "rejected" to "Rechazar garantía").forEach { (decision, label) ->
                    Button(onClick = {
                        busy = true
                        error = null
                        scope.launch { resolveWarranty(repository, visit, decision, note, { refresh }, { busy = it }, { error = it }, { if (!it) resolving = null }, { refresh = it }) }
                    }, enabled = !busy) { Text(label) }
                }
            }
        }
    }
}

/** One visit of the vehicle: what was done, when, and its warranty or the claim it made; extra goes below. */
@Composable
private fun VisitCard(visit: VehicleVisit, extra: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${visit.reference} · ${visit.title}", style = MaterialTheme.typography.titleSmall)
            Text("${visit.createdAt} · ${visit.customerName} · ${visit.odometer} km", style = MaterialTheme.typography.bodySmall)
            visit.warranty?.let { Text("Garantía: ${it.statusLabel}") }
            // Only warranty returns show the claim line. An empty claimDecision reads as
            // unresolved, "approved" as approved and any other value as rejected, the last two
            // followed by claimResolution.
            if (visit.visitKind == "warranty") {
                Text(
                    "Reingreso por garantía de ${visit.previousReference} · " + when (visit.claimDecision) {
                        "" -> "sin resolver"
                        "approved" -> "garantía aprobada: ${visit.claimResolution}"
                        else -> "garantía rechazada: ${visit.claimResolution}"
                    },
                )
            }
            // The caller's content goes last, inside the card's column.
            extra()
        }
    }
}
