/*
 * Edits which customer a service is linked to, in a full-screen dialog. It loads the service's
 * customer card first, then seeds the chosen contact and the form from it, or from the service's
 * draft when no contact is linked. CustomerContactPicker handles search, field edits, dictation
 * and saving an existing contact. It reports every change through onChange, which is the only
 * place the dialog's selection and form change apart from the tax document card's onApply. Saving
 * builds the CustomerUpdate JSON once and keeps it with a request id. A retry then resends both
 * unchanged, until the chosen contact or form changes.
 */
package autos.docar.talleres.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerContact
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerPage
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.core.network.CustomerUpdate
import autos.docar.talleres.core.network.ServiceCustomerCard
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.feature.dashboard.CustomerRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The service's customer: the contact it has (or a draft from the service's data), another one
 * found by search, its form and tax document; saving links it to the service.
 */
@Composable
fun ServiceCustomerDialog(serviceId: Long, gateway: CustomerRepository, onClose: () -> Unit) {
    // Keyed by serviceId, so opening another service starts from an empty card, selection and
    // form.
    var card by remember(serviceId) { mutableStateOf<ServiceCustomerCard?>(null) }
    var selection by remember(serviceId) { mutableStateOf<CustomerSelection?>(null) }
    var form by remember(serviceId) { mutableStateOf(CustomerForm()) }
    // Kept as MutableState objects rather than delegates so saveServiceCustomer can set them
    // directly.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saveable, so after recreation a retried save still carries the same id and pendingJson.
    val requestId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val pendingJson = rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Card is set last, so the picker never shows before selection and form are seeded.
    // Cancellation is rethrown so leaving the dialog is not reported as a load error.
    LaunchedEffect(serviceId) {
        try {
            val loaded = gateway.service(serviceId)
            selection = loaded.contact?.selection()
            form = loaded.contact?.data ?: loaded.draft
            card = loaded
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            error.value = exception.message ?: "No se pudo cargar el cliente del servicio."
        }
    }
    // Dismissing is ignored while a save is busy.
    Dialog(onDismissRequest = { if (!busy.value) onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Cliente del servicio", style = MaterialTheme.typography.titleLarge)
                val loaded = card
                if (loaded == null) {
                    // The progress bar shows only while neither the card nor an error exists.
                    // After a failed load only the error remains, and saving stays disabled
                    // because card is null.
                    if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // Changes are compared with equals. A call that repeats the current selection
                    // and form keeps the pending body and request id. Any difference drops both,
                    // so the next save builds a fresh body.
                    CustomerContactPicker(gateway, selection, form, !busy.value) { picked, changed ->
                        // A changed customer is a new save, with its own request id.
                        if (picked != selection || changed != form) {
                            pendingJson.value = null
                            requestId.value = UUID.randomUUID().toString()
                        }
                        selection = picked
                        form = changed
                    }
                    // The contact id is 0 when nothing is selected. The current tax document is
                    // passed only while the selected contact is the one the service already had,
                    // so a contact picked from search starts with none.
                    CustomerTaxDocumentCard(
                        form = form,
                        catalogs = loaded.catalogs,
                        gateway = gateway,
                        enabled = !busy.value && loaded.taxDocumentsEnabled,
                        onApply = { form = it },
                        contactId = selection?.id ?: 0L,
                        current = loaded.contact?.takeIf { it.id == selection?.id }?.taxDocument,
                    )
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A validation error stops the save before any JSON is built. The revision comes
                // from the selection's revision, or its legacy revision when that is blank, and is
                // empty with no selection. The body is stored before launching, so a retry reuses
                // it.
                Button(
                    onClick = {
                        form.validationError()?.let { error.value = it; return@Button }
                        // A retry after a failure the server may have seen sends the same body and id.
                        val payload = pendingJson.value ?: ApiClient.gson.toJson(
                            CustomerUpdate(selection?.let { it.revision.ifBlank { it.legacyRevision } }.orEmpty(), form),
                        )
                        pendingJson.value = payload
                        scope.launch { saveServiceCustomer(gateway, serviceId, payload, onClose, busy, error, requestId, pendingJson) }
                    },
                    enabled = !busy.value && card != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Guardar cliente del servicio") }
                TextButton(onClick = onClose, enabled = !busy.value) { Text("Cerrar") }
            }
        }
    }
}

/**
 * Copies the contact's identity, revision, data and legacy fields into the selection the dialog
 * and picker compare.
 */
private fun CustomerContact.selection() = CustomerSelection(id, revision, data, legacyServiceId, legacyRevision)

/**
 * Contacts found by search, a page at a time, and the editor of the chosen one's form, whose
 * fields can be dictated; a contact already saved can be saved again on its own.
 */
@Composable
fun CustomerContactPicker(
    gateway: CustomerGateway,
    currentContact: CustomerSelection?,
    initialForm: CustomerForm,
    enabled: Boolean,
    onChange: (CustomerSelection?, CustomerForm) -> Unit,
) {
    // Only the query text is saveable; results, loading and error start empty again after
    // recreation.
    val query = rememberSaveable { mutableStateOf("") }
    val page = remember { mutableStateOf<CustomerPage?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The contact's form as last saved here, kept as JSON so it survives recreation, until the next edit.
    val json = rememberSaveable { mutableStateOf<String?>(null) }
    // Built once per json holder and called with the form returned by a successful contact save.
    val onSaved = remember(json) { CustomerContactEditorUpdateRef(json) }
    // The picker holds no copy of the form; every edit goes through onChange, and the fields show
    // what the parent passes back.
    val form = initialForm
    // Renewed only after a successful save, so a save retried after a failure reuses the same id.
    val saveRequestId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var notice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Any edit clears the saved-contact line and the notice before reporting the change upward.
    fun edit(contact: CustomerSelection?, changed: CustomerForm) {
        json.value = null
        notice = null
        onChange(contact, changed)
    }
    // Holds the key of the field being dictated. It is saveable so the key is still known if the
    // activity is recreated while the recognizer is open.
    var dictating by rememberSaveable { mutableStateOf("") }
    // A cancelled recognition gives no results and so an empty string. The result is written only
    // when normalizeCustomerDictation returns a value and the key matches one of FIELDS.
    val dictation = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
        normalizeCustomerDictation(dictating, spoken)?.let { value ->
            FIELDS.firstOrNull { it.key == dictating }?.let { field -> edit(currentContact, field.write(form, value)) }
        }
    }
    Text(currentContact?.data?.name?.let { "Contacto elegido: $it" } ?: "Contacto nuevo con los datos del servicio", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(query.value, { query.value = it }, label = { Text("Buscar cliente") }, enabled = enabled, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedButton(
        onClick = {
            scope.launch {
                loading.value = true
                error.value = null
                try {
                    page.value = gateway.search(query.value)
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    error.value = exception.message
                } finally {
                    loading.value = false
                }
            }
        },
        enabled = enabled && !loading.value,
    ) { Text("Buscar") }
    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    page.value?.let { found ->
        if (found.items.isEmpty()) Text("Sin clientes con esa búsqueda.", style = MaterialTheme.typography.bodySmall)
        found.items.forEach { contact ->
            Column(Modifier.fillMaxWidth().clickable(enabled = enabled) { edit(contact.selection(), contact.data) }.padding(vertical = 6.dp)) {
                Text(contact.data.name)
                // Blank parts are dropped. For example, a blank phone leaves "email · status".
                Text(listOf(contact.data.phone, contact.data.email, contact.fiscalStatus).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (found.hasMore) TextButton(
            onClick = { scope.launch { loadCustomerPage(found, gateway, query.value, loading, query, page, error) } },
            enabled = enabled && !loading.value,
        ) { Text("Ver más clientes") }
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    FIELDS.forEach { field ->
        OutlinedTextField(
            field.read(form),
            { edit(currentContact, field.write(form, it)) },
            label = { Text(field.label) },
            enabled = enabled,
            singleLine = true,
            trailingIcon = {
                TextButton(onClick = {
                    dictating = field.key
                    runCatching {
                        // Launching throws when no app handles speech recognition; runCatching
                        // turns that into a notice instead of a crash.
                        dictation.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX"))
                    }.onFailure { notice = "El dictado no está disponible en este celular." }
                }, enabled = enabled) { Text("Dictar") }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The saved JSON is parsed back only to show the saved name.
    json.value?.let { Text("Contacto guardado: ${ApiClient.gson.fromJson(it, CustomerForm::class.java).name}") }
    // Only contacts that already exist, with a positive id, can be saved on their own.
    if (currentContact != null && currentContact.id > 0) OutlinedButton(
        onClick = {
            form.validationError()?.let { notice = it; return@OutlinedButton }
            scope.launch {
                try {
                    // onChange is called directly, not through edit, so onSaved can record the
                    // saved form afterwards without it being cleared. In the dialog the saved data
                    // usually differs from the form sent, which also renews the dialog's request
                    // id.
                    val saved = gateway.saveContact(currentContact.id, saveRequestId.value, CustomerUpdate(currentContact.revision, form))
                    saveRequestId.value = UUID.randomUUID().toString()
                    onChange(saved.selection(), saved.data)
                    onSaved(saved.data)
                    // The search results show the contact as saved.
                    page.value = page.value?.run { copy(items = items.map { if (it.id == saved.id) saved else it }) }
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    // On failure the request id is kept for the retry and the message shows as a
                    // notice.
                    notice = exception.message
                }
            }
        },
        enabled = enabled,
    ) { Text("Guardar contacto") }
}

/** The contact's form as saved, as the JSON the editor keeps. */
internal fun customerContactEditorUpdate(json: MutableState<String?>, saved: CustomerForm) {
    // Each successful save overwrites the stored JSON; edit clears it.
    json.value = ApiClient.gson.toJson(saved)
}

/** A form field: its dictation key (as normalizeCustomerDictation knows it), label and value. */
private class CustomerField(val key: String, val label: String, val read: (CustomerForm) -> String, val write: (CustomerForm, String) -> CustomerForm)

/**
 * List order is the on-screen field order, and each key is matched against the field being
 * dictated.
 */
private val FIELDS = listOf(
    CustomerField("customer_name", "Nombre del cliente", { it.name }) { form, value -> form.copy(name = value) },
    CustomerField("customer_phone", "Teléfono del cliente", { it.phone }) { form, value -> form.copy(phone = value) },
    CustomerField("customer_email", "Correo del cliente", { it.email }) { form, value -> form.copy(email = value) },
    CustomerField("customer_rfc", "RFC", { it.rfc }) { form, value -> form.copy(rfc = value) },
    CustomerField("customer_legal_name", "Razón social", { it.legalName }) { form, value -> form.copy(legalName = value) },
    CustomerField("customer_zip", "Código postal fiscal", { it.zip }) { form, value -> form.copy(zip = value) },
    CustomerField("customer_regime", "Régimen fiscal (clave)", { it.regime }) { form, value -> form.copy(regime = value) },
    CustomerField("customer_use", "Uso del CFDI (clave)", { it.use }) { form, value -> form.copy(use = value) },
    CustomerField("customer_invoice_email", "Correo de facturación", { it.invoiceEmail }) { form, value -> form.copy(invoiceEmail = value) },
)
