package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.feature.dashboard.FiscalUiState
import autos.docar.talleres.ui.theme.DocarAmber

@Composable
fun FiscalContent(
    profile: FiscalProfile,
    state: FiscalUiState,
    onSave: (FiscalForm) -> Unit,
    onRequest: (FiscalForm, String) -> Unit,
    documentCard: @Composable (FiscalForm, (FiscalForm) -> Unit) -> Unit,
) {
    val p = profile
    // Keyed on the profile, so every new profile instance discards unsaved edits and reloads the
    // form from it.
    var form by remember(p) { mutableStateOf(p.toForm()) }
    val requestMode = p.configured && p.issuerLocked
    val enabled = p.currentUserCanManage
    // Starts expanded for a company that is not yet configured and collapsed once it is;
    // recomputed only when `configured` flips.
    var showData by remember(p.configured) { mutableStateOf(!p.configured) }
    var catalog by remember { mutableStateOf("") }
    // Reason and consent are keyed on `requestMode`, so they clear whenever the screen switches
    // between saving and requesting a review.
    var changeReason by remember(requestMode) { mutableStateOf("") }
    var changeConsent by remember(requestMode) { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("1. Datos de tu empresa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (p.configured) Text("Empresa: ${p.companyName}", style = MaterialTheme.typography.bodySmall)
            if (p.onboardingAvailable) {
                // A new company or a new `generation` recreates the document card, dropping any
                // state it held for the previous upload.
                key(p.companyId, state.generation) {
                    val document = form
                    // Loading a document replaces the whole form with the extracted values and
                    // opens the editor so they can be reviewed.
                    val onDocument = remember(form, showData) {
                        { extracted: FiscalForm ->
                            form = extracted
                            showData = true
                        }
                    }
                    documentCard(document, onDocument)
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                if (!p.configured && !p.storageAvailable) Text("Docar debe habilitar el almacenamiento privado antes de guardar una nueva empresa.", color = DocarAmber)
            }
            if (p.configured) {
                // Closing the editor keeps the edited form; it is only reset when the profile
                // changes.
                val toggleEditor = remember(showData) { { showData = !showData } }
                OutlinedButton(
                    onClick = toggleEditor,
                    modifier = Modifier.fillMaxWidth().testTag("fiscal_edit"),
                    enabled = !state.busy,
                ) { Text(if (showData) "Cerrar datos de empresa" else "Revisar o editar datos fiscales") }
            }
            if (!showData) {
                if (p.configured) {
                    Text("${p.legalName}\nRFC: ${p.rfc}\n${p.city} · CP ${p.zip}")
                    Text("Series: factura ${p.invoiceSeries} · pagos ${p.paymentSeries}", style = MaterialTheme.typography.bodySmall)
                } else Text("Comienza cargando tu constancia. Después podrás revisar y corregir los datos detectados.")
            } else {
                val current = form
                // Each field truncates silently on paste instead of rejecting input; the limits
                // differ per field.
                val onLegalName = remember(form) { { value: String -> form = form.copy(legalName = value.take(254)) } }
                FiscalField("Razón social *", current.legalName, "fiscal_legal_name", enabled, onLegalName)
                // The RFC can only be typed before the company is configured; later changes go through a Docar review.
                val onRfc = remember(form) { { value: String -> form = form.copy(rfc = value.uppercase().take(13)) } }
                FiscalField("RFC propio del taller *", current.rfc, "fiscal_rfc", enabled && !p.configured, onRfc)
                if (p.configured) Text("El RFC identifica esta empresa. Un cambio de titular requiere revisión de Docar.", style = MaterialTheme.typography.bodySmall)
                // The keyboard is hidden before the catalog dialog opens so it does not cover the
                // options.
                val openRegime = remember(keyboard) { { keyboard?.hide(); catalog = "regime" } }
                OutlinedButton(onClick = openRegime, modifier = Modifier.fillMaxWidth().testTag("fiscal_regime"), enabled = enabled) {
                    // Shows the placeholder when the form's regime is empty or not among the
                    // profile's regimes.
                    Text(p.regimes.firstOrNull { it.code == form.regime }?.let { "${it.code} · ${it.name}" } ?: "Seleccionar régimen fiscal *")
                }
                val onStreet = remember(form) { { value: String -> form = form.copy(street = value.take(254)) } }
                FiscalField("Calle y número *", current.street, "fiscal_street", enabled, onStreet)
                val onStreet2 = remember(form) { { value: String -> form = form.copy(street2 = value.take(254)) } }
                FiscalField("Colonia", current.street2, "fiscal_street2", enabled, onStreet2)
                val onCity = remember(form) { { value: String -> form = form.copy(city = value.take(100)) } }
                FiscalField("Ciudad *", current.city, "fiscal_city", enabled, onCity)
                val openState = remember(keyboard) { { keyboard?.hide(); catalog = "state" } }
                OutlinedButton(onClick = openState, modifier = Modifier.fillMaxWidth().testTag("fiscal_state"), enabled = enabled) {
                    Text(p.states.firstOrNull { it.id == form.stateId }?.name ?: "Seleccionar estado *")
                }
                // Non-digits are dropped and the result is cut to five, e.g. "06-6001" becomes
                // "06600".
                val onZip = remember(form) { { value: String -> form = form.copy(zip = value.filter(Char::isDigit).take(5)) } }
                FiscalField("Código postal fiscal *", current.zip, "fiscal_zip", enabled, onZip)
                val onEmail = remember(form) { { value: String -> form = form.copy(email = value.take(254)) } }
                FiscalField("Correo fiscal", current.email, "fiscal_email", enabled, onEmail)
                val onPhone = remember(form) { { value: String -> form = form.copy(phone = value.take(50)) } }
                FiscalField("Teléfono", current.phone, "fiscal_phone", enabled, onPhone)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val onInvoiceSeries = remember(form) { { value: String -> form = form.copy(invoiceSeries = value.take(10)) } }
                    val onPaymentSeries = remember(form) { { value: String -> form = form.copy(paymentSeries = value.take(10)) } }
                    OutlinedTextField(current.invoiceSeries, onInvoiceSeries, Modifier.weight(1f), enabled, singleLine = true, label = { Text("Serie factura *") })
                    OutlinedTextField(current.paymentSeries, onPaymentSeries, Modifier.weight(1f), enabled, singleLine = true, label = { Text("Serie pagos *") })
                }
                Text(
                    if (p.onboardingAvailable) "Revisa los datos leídos. Puedes cambiar el régimen entre los de tu constancia." else "Escribe los datos tal como aparecen en tu constancia fiscal. Las series deben ser diferentes.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Proveedor de timbrado: ${p.providerName}", style = MaterialTheme.typography.bodySmall)
                if (p.xmlDirectory.isNotBlank()) {
                    Text(
                        "Directorio XML y PDF: ${p.xmlDirectory}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("fiscal_xml_directory"),
                    )
                } else if (p.onboardingAvailable && form.rfc.isNotBlank()) {
                    // Preview only, shown while no directory is stored; it follows the RFC as
                    // typed.
                    Text("Carpeta prevista en el VPS: /root/${form.rfc}", style = MaterialTheme.typography.bodySmall)
                }
                // Without onboarding no document is required; otherwise either a stored document
                // or a token from a freshly loaded one is enough.
                val documentReady = !p.onboardingAvailable || p.taxDocument != null || form.taxDocumentToken != null
                if (!documentReady) Text("Carga la constancia fiscal de tu taller antes de guardar.", color = DocarAmber)
                if (requestMode) {
                    val reason = changeReason
                    // No key is needed because the lambda only writes state.
                    val onReason = remember { { value: String -> changeReason = value.take(500) } }
                    OutlinedTextField(reason, onReason, Modifier.fillMaxWidth().testTag("issuer_reason"), enabled, label = { Text("Motivo del cambio *") })
                    Row(verticalAlignment = Alignment.Top) {
                        val consentValue = changeConsent
                        val onConsent = remember { { value: Boolean -> changeConsent = value } }
                        Checkbox(
                            checked = consentValue,
                            onCheckedChange = onConsent,
                            modifier = Modifier.testTag("issuer_consent"),
                            enabled = enabled,
                        )
                        Text("Comprendo que no se trasladarán facturas, clientes, pagos ni saldos. El cambio requiere autorización de Docar.")
                    }
                }
                // Request mode also needs at least 20 non-blank characters of reason plus consent.
                // With onboarding, a new company also needs storage to be available.
                val localReady = enabled && form.complete() && documentReady && (
                    !requestMode || (changeReason.trim().length >= 20 && changeConsent)
                ) && (!p.onboardingAvailable || p.configured || p.storageAvailable)
                // Keyed on `form` so the click sends the latest edits; `changeReason` is read at
                // click time.
                val submit = remember(keyboard, requestMode, onRequest, form, onSave) {
                    {
                        keyboard?.hide()
                        // Snapshot taken before the callback so both branches send the same form.
                        val safe = form
                        if (requestMode) onRequest(safe, changeReason) else onSave(safe)
                    }
                }
                Button(
                    onClick = submit,
                    modifier = Modifier.fillMaxWidth().testTag("fiscal_save"),
                    enabled = localReady,
                ) {
                    Icon(if (requestMode) Icons.Filled.SupportAgent else Icons.Filled.Save, null)
                    Text(if (requestMode) " Enviar a revisión de Docar" else " Guardar datos fiscales")
                }
            }
        }
    }
    // `catalog` holds "" when no dialog is open, and "regime" or "state" for the matching picker;
    // both close paths reset it to "".
    val selecting = catalog
    if (selecting == "regime") {
        CatalogDialog(
            title = "Régimen fiscal",
            options = p.regimes.map { CatalogOption(it.code, "${it.code}\n${it.name}${if (it.personType.isBlank()) "" else " - ${it.personType}"}") },
            onSelect = { option -> form = form.copy(regime = option.code); catalog = "" },
            onDismiss = { catalog = "" },
        )
    }
    if (selecting == "state") {
        CatalogDialog(
            title = "Estado fiscal",
            options = p.states.map { CatalogOption(it.id.toString(), it.name) },
            onSelect = { option -> form = form.copy(stateId = option.code.toLong()); catalog = "" },
            onDismiss = { catalog = "" },
        )
    }
}

@Composable
private fun FiscalField(label: String, value: String, tag: String, enabled: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), enabled, singleLine = true, label = { Text(label) })
}
