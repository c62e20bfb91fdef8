/*
 * Builds the per-row actions of the workshop service history: an overflow menu, a dialog that
 * prepares a new service request from a past one, and an editor for the lines of a copied
 * quotation. The menu only emits an action code ("billing", "new", "duplicate", "warranty") or a
 * share/archive request through callbacks. HistoryActionDialog takes such a code, loads a
 * prefilled request and hands it back through onReady. HistoryQuotationEditor holds no quotation
 * of its own: every edit produces a new HistoryQuotationCopy passed to onChange, so the caller
 * owns that state.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopQuotationLineRequest
import autos.docar.talleres.core.network.WorkshopReportRow
import autos.docar.talleres.feature.dashboard.VehicleHistoryRepository
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarRed

/**
 * Which items appear depends on both the row and which callbacks are non-null. Every item closes
 * the menu before calling its callback.
 */
@Composable
internal fun HistoryActionsMenu(
	row: WorkshopReportRow,
	onAction: ((String) -> Unit)?,
	onShare: (() -> Unit)?,
	onArchive: (() -> Unit)? = null,
) {
	// Keyed on row.key, so each row keeps its own open/closed state across configuration changes.
	// It is declared before the early return so this state call happens on every composition.
	var expanded by rememberSaveable(row.key) { mutableStateOf(false) }
	// With no callbacks nothing is drawn, not even the button, since every item needs one of them.
	if (onAction == null && onShare == null && onArchive == null) return
	Box {
		IconButton(onClick = { expanded = true }, modifier = Modifier.testTag("history_menu_${row.key}")) {
			Icon(Icons.Default.MoreHoriz, contentDescription = "Opciones del servicio ${row.reference}", tint = docarBlue)
		}
		DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
			// Label and icon flip on row.quotationArchived, so one callback serves both archiving
			// and unarchiving.
			if (row.canArchiveQuote && onArchive != null) {
				DropdownMenuItem(
					text = { Text(if (row.quotationArchived) "Desarchivar presupuesto" else "Archivar presupuesto") },
					leadingIcon = { Icon(if (row.quotationArchived) Icons.Default.Unarchive else Icons.Default.Archive, null, tint = docarBlue) },
					onClick = { expanded = false; onArchive() },
					modifier = Modifier.testTag("history_action_archive"),
				)
				HorizontalDivider()
			}
			// Billing is offered for any workshop row, whatever its state.
			if (row.origin == "workshop" && onAction != null) {
				DropdownMenuItem(
					text = { Text("Cobro e informe") },
					onClick = { expanded = false; onAction("billing") },
					modifier = Modifier.testTag("history_action_billing"),
					leadingIcon = { Icon(Icons.Default.CheckCircle, null, tint = docarBlue) },
				)
			}
			// Delivered workshop services get three follow-up actions. The first element of each
			// triple is both the code passed to onAction and part of the test tag, e.g.
			// "duplicate" gives history_action_duplicate.
			if (row.origin == "workshop" && row.state == "delivered" && onAction != null) {
				listOf(
					Triple("new", "Nuevo servicio", Icons.Default.AddCircleOutline),
					Triple("duplicate", "Duplicar servicio", Icons.Default.ContentCopy),
					Triple("warranty", "Registrar reingreso por garantía", Icons.Default.VerifiedUser),
				).forEach { (action, label, icon) ->
					DropdownMenuItem(
						text = { Text(label) },
						onClick = { expanded = false; onAction(action) },
						leadingIcon = { Icon(icon, null, tint = docarBlue) },
						modifier = Modifier.testTag("history_action_$action"),
					)
				}
				HorizontalDivider()
			}
			if (onShare != null) {
				DropdownMenuItem(
					text = { Text("Compartir por WhatsApp o App") },
					onClick = { expanded = false; onShare() },
					modifier = Modifier.testTag("report_share_${row.key}"),
					leadingIcon = { Icon(Icons.Default.Share, null, tint = docarBlue) },
				)
			}
		}
	}
}

/**
 * Shown while a prefilled request for row.id is built; on success it goes to onReady, on failure
 * the message appears with a retry button. Any action code other than "duplicate" or "warranty"
 * gets the "Nuevo servicio" title.
 */
@Composable
internal fun HistoryActionDialog(
	row: WorkshopReportRow,
	action: String,
	onClose: () -> Unit,
	onReady: (autos.docar.talleres.core.network.WorkshopCustomerServiceRequest) -> Unit,
	onHistory: () -> Unit,
	prepare: (suspend (Long, String) -> autos.docar.talleres.core.network.WorkshopCustomerServiceRequest?)? = null,
) {
	val context = LocalContext.current
	// Used when no prepare override is given or the override returns null.
	val repository = remember(context) { VehicleHistoryRepository(context) }
	// Reset whenever the row or action changes; null means still loading and selects the progress
	// view below.
	var error by remember(row.key, action) { mutableStateOf<String?>(null) }
	// Bumped by the retry button; as a key of the effect below, each increment reruns the
	// preparation.
	var retry by remember { mutableIntStateOf(0) }
	LaunchedEffect(row.key, action, retry) {
		// Clearing first brings the progress bar back during a retry.
		error = null
		// When both sources yield null, error(...) throws an IllegalStateException whose message
		// becomes the shown text. Cancellation is rethrown so leaving the dialog or changing keys
		// stops the work without reporting a failure; any other exception shows its message or a
		// generic fallback.
		try { onReady(prepare?.invoke(row.id, action) ?: repository.prepare(row.id, action) ?: error("No hay datos del servicio anterior para copiar.")) }
		catch (throwable: Exception) { if (throwable is kotlinx.coroutines.CancellationException) throw throwable; error = throwable.message ?: "No se pudo preparar el formulario." }
	}
	// The confirm slot holds only the retry button and stays empty while loading; dismissing
	// always goes through onClose.
	AlertDialog(
		onDismissRequest = onClose,
		confirmButton = { if (error != null) TextButton(onClick = { retry += 1 }) { Text("Reintentar doc del servicio anterior") } },
		dismissButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
		title = { Text(when (action) { "duplicate" -> "Duplicar servicio"; "warranty" -> "Reingreso por garantía"; else -> "Nuevo servicio" }) },
		text = {
			Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
				Text(row.reference)
				if (error == null) {
					LinearProgressIndicator(Modifier.fillMaxWidth())
					Text("Preparando datos… No se guardará nada hasta que confirmes el formulario.")
				} else {
					Text(error!!, color = docarRed)
					// Only a warranty failure offers onHistory as a way out.
					if (action == "warranty") TextButton(onClick = onHistory, modifier = Modifier.testTag("history_warranty_review")) { Text("Revisar historial") }
				}
			}
		},
	)
}

/**
 * Changes the lines and VAT flag of a quotation copy; every change builds a new value with
 * copy.copy(...) and passes it to onChange.
 */
@Composable
internal fun HistoryQuotationEditor(
	copy: autos.docar.talleres.core.network.HistoryQuotationCopy,
	busy: Boolean,
	onChange: (autos.docar.talleres.core.network.HistoryQuotationCopy) -> Unit,
) {
	// null hides the line dialog, -1 means adding a new line, and 0 or more is the index of the
	// line being edited.
	var editIndex by rememberSaveable { mutableStateOf<Int?>(null) }
	// The dialog fields are kept as strings so partial input like "2," survives until validation.
	var name by rememberSaveable { mutableStateOf("") }
	var quantity by rememberSaveable { mutableStateOf("1") }
	var price by rememberSaveable { mutableStateOf("0") }
	// Loads the dialog fields from the line at index, or the defaults "", "1" and "0" for a new
	// line, then opens the dialog; a null index is stored as -1.
	fun editLine(index: Int?) { val line = index?.let(copy.lines::get); name = line?.name.orEmpty(); quantity = line?.quantity?.toString() ?: "1"; price = line?.priceUnit?.toString() ?: "0"; editIndex = index ?: -1 }
	Card(Modifier.fillMaxWidth().padding(vertical = 12.dp).testTag("history_copy_quote")) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
		Text("Presupuesto de la copia", color = docarBlue, fontWeight = FontWeight.Bold)
		Text("Revisa conceptos y precios. Quedará Por enviar, sin autorizaciones ni evidencias anteriores.", style = MaterialTheme.typography.bodySmall)
		copy.lines.forEachIndexed { index, line -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(line.name); Text("${line.quantity} × ${line.priceUnit} ${copy.currency}", style = MaterialTheme.typography.bodySmall) }; IconButton(onClick = { editLine(index) }, enabled = !busy, modifier = Modifier.testTag("copy_edit_$index")) { Icon(Icons.Default.Edit, "Editar concepto ${index + 1}") }; IconButton(onClick = { onChange(copy.copy(lines = copy.lines.filterIndexed { i, _ -> i != index })) }, enabled = !busy, modifier = Modifier.testTag("copy_remove_$index")) { Icon(Icons.Default.Delete, "Quitar concepto ${index + 1}") } } }
		// Adding stops at 100 lines; existing lines can still be edited or removed at that size.
		OutlinedButton(onClick = { editLine(null) }, enabled = !busy && copy.lines.size < 100) { Text("Agregar concepto") }
		// An empty list is only warned about here; nothing in this editor blocks it.
		if (copy.lines.isEmpty()) Text("Agrega al menos un concepto para guardar la copia.", color = docarRed)
		// Only the flag is toggled; copy.vatRate is shown but never changed.
		Row { Checkbox(copy.vatEnabled, { onChange(copy.copy(vatEnabled = it)) }, enabled = !busy); Text("Agregar IVA ${copy.vatRate}%", Modifier.padding(top = 12.dp)) }
		Text("Se conserva el porcentaje de referencia. Los totales se calculan en el servidor al guardar; revisa el presupuesto antes de enviarlo.", style = MaterialTheme.typography.bodySmall)
	} }
	// Numbers accept a comma as decimal separator, so "2,5" parses to 2.5. The apply button is
	// enabled only when the name is non-blank, quantity is finite in (0, 100000] and price finite
	// in [0, 100000000], which the !! on qty and value relies on. Applying trims the name, appends
	// when index is -1 or replaces the line in place, sends the new copy to onChange and closes.
	// Input is clipped to 500 characters for the name and 20 for each number.
	editIndex?.let { index -> val qty = quantity.replace(',', '.').toDoubleOrNull(); val value = price.replace(',', '.').toDoubleOrNull(); val valid = name.isNotBlank() && qty != null && qty.isFinite() && qty > 0 && qty <= 100_000 && value != null && value.isFinite() && value >= 0 && value <= 100_000_000; AlertDialog(onDismissRequest = { editIndex = null }, confirmButton = { TextButton(onClick = { val line = WorkshopQuotationLineRequest(name.trim(), qty!!, value!!); val next = copy.lines.toMutableList(); if (index < 0) next += line else next[index] = line; onChange(copy.copy(lines = next)); editIndex = null }, enabled = valid && !busy, modifier = Modifier.testTag("copy_line_apply")) { Text("Usar concepto") } }, dismissButton = { TextButton(onClick = { editIndex = null }) { Text("Cancelar") } }, title = { Text(if (index < 0) "Agregar concepto" else "Editar concepto") }, text = { Column(Modifier.verticalScroll(rememberScrollState())) { OutlinedTextField(name, { name = it.take(500) }, label = { Text("Descripción") }, modifier = Modifier.testTag("copy_line_name")); OutlinedTextField(quantity, { quantity = it.take(20) }, label = { Text("Cantidad") }, modifier = Modifier.testTag("copy_line_quantity"), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Decimal)); OutlinedTextField(price, { price = it.take(20) }, label = { Text("Precio unitario") }, modifier = Modifier.testTag("copy_line_price"), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Decimal)) } }) }
}
