/*
 * Keeps the quotation being edited as local Compose state tied to `service.id`, so it starts over
 * whenever another service is shown. Lines are held as text drafts; `quoteLines` turns them into a
 * request, or null while any draft is incomplete. That request, together with the panel's preview
 * revision, drives a delayed call to `previewQuotation`, whose totals or error are shown under the
 * form. Saving, e-mailing, sharing and accepting go to `panel`, and all of them are held back
 * while the panel is acting on this same service. A share the panel puts into `state` is opened
 * once in the system chooser and then cleared.
 */
package autos.docar.talleres.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopCustomerServiceData
import autos.docar.talleres.core.network.WorkshopQuotationLineRequest
import autos.docar.talleres.core.network.WorkshopQuotationPreview
import autos.docar.talleres.core.network.WorkshopQuotationRequest
import autos.docar.talleres.core.network.WorkshopVatSettings
import autos.docar.talleres.feature.dashboard.WorkshopPanelUiState
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import autos.docar.talleres.feature.dashboard.pdfAttachmentShareIntent
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * The service's quotation: its lines, VAT and conditions with the server's totals as they are
 * typed, then save, e-mail, share as PDF and accept, each through the view model.
 */
@Composable
internal fun QuotationEditor(service: WorkshopCustomerServiceData, state: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    val quotation = service.quotation
    // Without VAT settings on the service, the defaults of `WorkshopVatSettings()` give both the
    // checkbox's initial value and the rate shown in its label.
    val vatSettings = service.quotationVat ?: WorkshopVatSettings()
    var lines by remember(service.id) {
        // Uses plain `remember`, not `rememberSaveable`, so the drafts are rebuilt from the stored
        // quotation after a configuration change. Numbers are turned back into text with
        // `toString`, so a quantity of 2 comes back as "2.0". With no quotation there is one empty
        // draft to start from.
        mutableStateOf(quotation?.lines?.map { QuoteLineDraft(it.name, it.quantity.toString(), it.priceUnit.toString()) } ?: listOf(QuoteLineDraft()))
    }
    var vat by rememberSaveable(service.id) { mutableStateOf(quotation?.vatEnabled ?: vatSettings.defaultEnabled) }
    var conditions by rememberSaveable(service.id) { mutableStateOf(quotation?.conditions ?: service.defaultQuotationConditions.orEmpty()) }
    var note by rememberSaveable(service.id) { mutableStateOf("") }
    var preview by remember(service.id) { mutableStateOf<WorkshopQuotationPreview?>(null) }
    var previewError by remember(service.id) { mutableStateOf<String?>(null) }
    // Built once per panel and service; it is called like a function inside the effect below.
    val previewQuotation = remember(panel, service.id) { PreviewQuotation(panel, service) }
    val context = LocalContext.current
    val busy = state.actingServiceId == service.id
    // A missing quotation counts as editable, so a new quotation can be written; only `canEdit ==
    // false` locks an existing one.
    val editable = !busy && quotation?.canEdit != false
    // Null while any draft is invalid. When every draft is blank it is a request with no lines,
    // which is not previewed.
    val request = quoteLines(lines)?.let { WorkshopQuotationRequest(it, conditions.trim(), vat) }
    // Asked again when the lines, VAT or conditions change, once typing pauses, and after each save.
    LaunchedEffect(request, state.quotationPreviewRevision) {
        // Old totals and errors are cleared first, so figures from an earlier request never sit
        // next to the new input.
        preview = null
        previewError = null
        if (request == null || request.lines.isEmpty()) return@LaunchedEffect
        // A change of key cancels this coroutine during the delay, so a burst of keystrokes ends
        // in a single request.
        delay(300)
        try {
            preview = previewQuotation(request)
        } catch (error: IOException) {
            previewError = error.message
        }
    }
    state.quotationShare?.let { share ->
        // The PDF goes to the share sheet once, as a content URI with the quotation's text.
        LaunchedEffect(share) {
            context.startActivity(Intent.createChooser(pdfAttachmentShareIntent(context, share.file).putExtra(Intent.EXTRA_TEXT, share.text), "Compartir presupuesto"))
            // Runs after `startActivity` returns, so the panel drops the share only once the
            // chooser has been asked for.
            panel.clearQuotationShare()
        }
    }
    Text("Presupuesto del servicio", style = MaterialTheme.typography.titleMedium)
    quotation?.let {
        // `format` follows the device locale, so 1234.5 can show as "1234.50" or "1234,50".
        Text("Versión ${it.version} · ${it.stateLabel} · Total ${it.currency} ${"%.2f".format(it.amountTotal)}")
        if (it.acceptedAt.isNotBlank()) Text("Aceptación: ${it.acceptanceNote}", style = MaterialTheme.typography.bodySmall)
    }
    fun change(index: Int, line: QuoteLineDraft) {
        // Assigns a new list instead of changing the old one, so the state sees a new value and
        // the screen recomposes.
        lines = lines.toMutableList().also { it[index] = line }
    }
    lines.forEachIndexed { index, line ->
        val number = index + 1
        OutlinedTextField(line.name, { change(index, line.copy(name = it)) }, label = { Text("Concepto $number") }, enabled = editable, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                line.quantity, { change(index, line.copy(quantity = it)) }, label = { Text("Cantidad $number") }, enabled = editable, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                line.price, { change(index, line.copy(price = it)) }, label = { Text("Precio $number") }, enabled = editable, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f),
            )
        }
        // Removes by position. Removing the only draft leaves an empty list, which still gives a
        // request but with no lines.
        TextButton(onClick = { lines = lines.filterIndexed { i, _ -> i != index } }, enabled = editable) { Text("Quitar concepto $number") }
    }
    TextButton(onClick = { lines = lines + QuoteLineDraft() }, enabled = editable) { Text("Agregar concepto") }
    if (request == null) Text("Captura descripción, cantidad mayor que cero y precio en cada concepto.", color = MaterialTheme.colorScheme.error)
    // The whole row toggles the VAT. The checkbox gets a null callback so that one tap is handled
    // only once.
    Row(Modifier.toggleable(vat, enabled = editable) { vat = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(vat, null, enabled = editable)
        Text("Agregar IVA ${vatSettings.rate}%")
    }
    QuotationConditionsField(conditions, { conditions = it }, editable, "quotation-conditions")
    // These totals come from the server's preview, not from any sum computed here.
    preview?.let {
        Text("Subtotal: ${it.currency} ${"%.2f".format(it.amountUntaxed)}")
        Text(if (it.vatEnabled) "IVA ${it.vatRate}%: ${it.currency} ${"%.2f".format(it.amountTax)}" else "Sin IVA")
        Text("Total: ${it.currency} ${"%.2f".format(it.amountTotal)}", style = MaterialTheme.typography.titleSmall)
    }
    previewError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // `request` is read again when clicked, and the button is disabled while it is null.
    Button(onClick = { request?.let { panel.saveQuotation(service.id, it) {} } }, enabled = editable && request != null, modifier = Modifier.fillMaxWidth()) {
        Text("Guardar presupuesto")
    }
    if (quotation != null) {
        // These buttons check only `busy`, not `editable`, so a quotation that can no longer be
        // edited can still be sent and shared.
        OutlinedButton(onClick = { panel.sendQuotationByEmail(service.id) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Enviar por correo") }
        OutlinedButton(onClick = { panel.shareQuotationPdf(service.id) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Compartir PDF del presupuesto") }
        if (quotation.acceptedAt.isBlank()) {
            OutlinedTextField(note, { note = it }, label = { Text("Nota de aceptación") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
            // The acceptance needs a note that is not blank. The callback passed to
            // `acceptQuotation` empties the note field.
            Button(onClick = { panel.acceptQuotation(service.id, note) { note = "" } }, enabled = !busy && note.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Registrar aceptación")
            }
        }
    }
}

/**
 * The drafts as the request's lines, a comma read as the decimal point; drafts left without a
 * name and price are skipped. Null while any other draft lacks its name, a quantity above zero or
 * a price of zero or more.
 */
private fun quoteLines(drafts: List<QuoteLineDraft>): List<WorkshopQuotationLineRequest>? {
    // Drafts with neither a name nor a price are dropped, whatever their quantity. The `return
    // null` inside the inline `map` leaves `quoteLines` itself, so one bad draft makes the whole
    // result null. For example, "Aceite", "2", "350,5" gives a line of 2.0 × 350.5, but a kept
    // draft with a blank name gives null.
    return drafts.filter { it.name.isNotBlank() || it.price.isNotBlank() }.map { draft ->
        val quantity = draft.quantity.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
        // Unlike the quantity, a price of exactly zero is allowed.
        val price = draft.price.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
        if (draft.name.isBlank() || quantity == null || price == null) return null
        WorkshopQuotationLineRequest(draft.name.trim(), quantity, price)
    }
}
