/*
 * Shows a customer-form card where the user picks a PDF tax document, reviews the fields read from
 * it in a dialog, and then confirms an upload that attaches the PDF and proposes the detected
 * fiscal fields. The picker callback hands the state holders to importCustomerTaxDocument, which
 * fills reviewJson. A non-null review opens the dialog, whose confirm button passes the same
 * holders to uploadCustomerTaxDocument along with the latest form and apply callback. Busy, error
 * and status state is shared by the card, the dialog and both helpers. The parent learns about
 * busy changes only through the onBusyChange callback those helpers receive.
 */
package autos.docar.talleres.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerTaxDocument
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * A contactId of 0, the default, disables the private preview of the saved document, because that
 * button requires contactId > 0. initialReview seeds the review dialog only on the first
 * composition, since it is read once into saveable state.
 */
@Composable
fun CustomerTaxDocumentCard(
    form: CustomerForm,
    catalogs: CustomerCatalogs,
    gateway: CustomerGateway,
    enabled: Boolean,
    onApply: (CustomerForm) -> Unit,
    contactId: Long = 0L,
    current: CustomerTaxDocument? = null,
    initialReview: CustomerTaxReview? = null,
    onBusyChange: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders let coroutines and callbacks that outlive a recomposition read the newest
    // onApply, form and onBusyChange instead of the values captured when they were created.
    val currentApply = rememberUpdatedState(onApply)
    val currentForm = rememberUpdatedState(form)
    val currentBusyChange = rememberUpdatedState(onBusyChange)
    // The review is kept as a Gson JSON string so that rememberSaveable can store it across
    // recreation. Setting this to null is what closes the review dialog.
    val reviewJson = rememberSaveable {
        mutableStateOf(initialReview?.let(ApiClient.gson::toJson))
    }
    // The review is decoded again only when the JSON string changes, so recompositions that keep
    // the same string reuse the decoded object.
    val review = remember(reviewJson.value) {
        reviewJson.value?.let {
            ApiClient.gson.fromJson(it, CustomerTaxReview::class.java)
        }
    }
    // The request id is saveable so it survives recreation and can be passed again to the upload
    // helper, matching the dialog text that a retry reuses the same request.
    val requestId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // While this is true, the choose button is disabled, dismissing by tapping outside is ignored
    // and the confirm label becomes "Comprobar carga".
    val pendingUpload = rememberSaveable { mutableStateOf(false) }
    // These values are plain remember state and reset on recreation. The preview holds a File,
    // which is not saveable.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The staged PDF's local path and name are saveable so the "pending" label and the local
    // preview survive recreation.
    val appliedPath = rememberSaveable { mutableStateOf("") }
    val appliedFilename = rememberSaveable { mutableStateOf("") }
    val preview = remember { mutableStateOf<Pair<File, String>?>(null) }

    // OpenDocument returns null when the user cancels, and in that case nothing is launched. The
    // import runs in the composition's scope, so it is cancelled if the card leaves composition.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { document ->
        if (document != null) scope.launch {
            importCustomerTaxDocument(
                context = context,
                uri = document,
                catalogs = catalogs,
                busy = busy,
                currentBusyChange = currentBusyChange,
                error = error,
                status = status,
                reviewJson = reviewJson,
                requestId = requestId,
                pendingUpload = pendingUpload
            )
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Cédula fiscal (PDF)", color = docarBlue, fontWeight = FontWeight.Bold)
        Text(
            "Carga la cédula o constancia para leer sus datos y conservar el PDF en la ficha del cliente.",
            style = MaterialTheme.typography.bodySmall
        )
        // A pending upload blocks choosing another PDF, so an unconfirmed review cannot be
        // replaced mid-retry.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("application/pdf")) },
            modifier = Modifier.fillMaxWidth().testTag("customer_tax_choose"),
            enabled = enabled && !busy.value && !pendingUpload.value
        ) {
            Icon(Icons.Default.UploadFile, null)
            Spacer(Modifier.width(8.dp))
            // The label becomes "new" if either a saved document or a staged token exists.
            Text(
                if (current == null && form.taxDocumentToken == null) {
                    "Cargar cédula fiscal"
                } else {
                    "Cargar nueva cédula"
                }
            )
        }
        // A staged token takes priority over the saved document, so once a new PDF is applied the
        // saved one is no longer listed here.
        if (form.taxDocumentToken != null) {
            Text(
                (appliedFilename.value
                    .ifBlank { "PDF seleccionado" }) + " · pendiente de guardar la ficha",
                modifier = Modifier.testTag("customer_tax_staged"),
                color = docarGreen,
                style = MaterialTheme.typography.bodySmall
            )
            // The local preview is offered only when a path was recorded. If the form carries a
            // token but no path is saved, only the label and the remove button appear.
            if (appliedPath.value.isNotBlank()) {
                TextButton(
                    onClick = {
                        preview.value = File(appliedPath.value) to appliedFilename.value
                    }
                ) { Text("Ver PDF cargado") }
            }
            // Removing copies the latest form with a null token and clears the recorded path and
            // name. It is not blocked by a pending upload.
            TextButton(
                onClick = {
                    // Solo se retira el documento del formulario actual.
                    currentApply.value(currentForm.value.copy(taxDocumentToken = null))
                    appliedPath.value = ""
                    appliedFilename.value = ""
                },
                enabled = enabled && !busy.value
            ) { Text("Quitar del formulario") }
        } else if (current != null) {
            Text(current.filename, style = MaterialTheme.typography.bodySmall)
            // Opening the saved document ignores the enabled flag and depends only on not being
            // busy and on having a positive contactId.
            TextButton(
                onClick = {
                    scope.launch {
                        previewCustomerTaxDocument(
                            gateway = gateway,
                            contactId = contactId,
                            current = current,
                            busy = busy,
                            currentBusyChange = currentBusyChange,
                            error = error,
                            preview = preview
                        )
                    }
                },
                modifier = Modifier.testTag("customer_tax_open"),
                enabled = !busy.value && contactId > 0
            ) { Text("Ver PDF privado") }
        }
        // An empty status falls back to a generic "preparing" message while work runs.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                status.value.ifBlank { "Preparando PDF…" },
                style = MaterialTheme.typography.bodySmall
            )
        }
        error.value?.let {
            Text(it, modifier = Modifier.testTag("customer_tax_error"), color = docarRed)
        }
        Text(
            "Lectura en este celular. Revisa los datos: no es validación del SAT. " +
                "El uso del CFDI se elige por separado.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Dismissing from outside the dialog is ignored while busy or while an upload is pending, so
    // the review needed for a retry is not lost. Cancel, by contrast, clears the pending flag as
    // well.
    if (review != null) {
        AlertDialog(
            onDismissRequest = {
                if (!busy.value && !pendingUpload.value) reviewJson.value = null
            },
            title = { Text("Datos detectados de la cédula") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(review.pdf.filename, fontWeight = FontWeight.Bold)
                    if (!review.suggestion.recognized) {
                        Text(
                            review.notice.ifBlank {
                                "No se identificaron los campos de una cédula. Puedes adjuntar el PDF y escribir los datos manualmente."
                            },
                            color = docarAmber
                        )
                    }
                    Text("RFC: ${review.suggestion.rfc.orUndetected()}", modifier = Modifier.testTag("customer_tax_review_rfc"))
                    Text("Nombre fiscal: ${review.suggestion.legalName.orUndetected()}")
                    Text("Código postal: ${review.suggestion.zip.orUndetected()}")
                    // The regime count chooses the message. With one code, its catalog name is
                    // shown if found, otherwise the raw code. With two or more, none is chosen for
                    // the user.
                    val regimeText = when (review.suggestion.regimes.size) {
                        0 -> "Régimen: no detectado; elígelo en la ficha."
                        1 -> "Régimen: ${catalogs.regimes.find { it.code == review.suggestion.regimes.single() }?.name ?: review.suggestion.regimes.single()}"
                        else -> "Se detectaron varios regímenes. Elige el aplicable en la ficha; no seleccionaremos uno por ti."
                    }
                    Text(regimeText)
                    // The warning needs both RFCs to be non-blank and the strings to differ
                    // exactly. The comparison is case-sensitive, so "abc" against "ABC" still
                    // warns.
                    if (form.rfc.isNotBlank() && review.suggestion.rfc.isNotBlank() && form.rfc != review.suggestion.rfc) {
                        Text(
                            "Atención: el RFC detectado es distinto al capturado. Confirma que el PDF pertenece a este cliente.",
                            color = docarRed
                        )
                    }
                    Text(
                        "Se conservarán el nombre de contacto, teléfono y correos ya capturados. Al aplicar, solo se proponen los campos fiscales detectados.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "El PDF se guardará con la ficha. Una carga temporal sin vincular caduca en 24 horas.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // This preview opens the local file inside the review, not anything on the
                    // server.
                    TextButton(
                        onClick = { preview.value = review.pdf.file to review.pdf.filename },
                        enabled = !busy.value
                    ) { Text("Vista previa del PDF") }
                    if (pendingUpload.value) {
                        Text(
                            "Carga pendiente de confirmar. Reintentaremos la misma solicitud sin duplicar el archivo.",
                            color = docarBlue
                        )
                    }
                    error.value?.let { Text(it, color = docarRed) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The current review and the saved requestId are passed so that a
                            // second press after a pending result retries the same request.
                            uploadCustomerTaxDocument(
                                gateway = gateway,
                                review = review,
                                busy = busy,
                                currentBusyChange = currentBusyChange,
                                error = error,
                                pendingUpload = pendingUpload,
                                status = status,
                                requestId = requestId,
                                currentApply = currentApply,
                                currentForm = currentForm,
                                appliedPath = appliedPath,
                                appliedFilename = appliedFilename,
                                reviewJson = reviewJson
                            )
                        }
                    },
                    enabled = enabled && !busy.value,
                    modifier = Modifier.testTag("customer_tax_apply")
                ) {
                    // A pending upload outranks recognition when the label is chosen, so a retry
                    // always reads "Comprobar carga".
                    Text(
                        when {
                            pendingUpload.value -> "Comprobar carga"
                            review.suggestion.recognized -> "Aplicar datos y adjuntar"
                            else -> "Adjuntar sin autocompletar"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        reviewJson.value = null
                        pendingUpload.value = false
                        error.value = null
                    },
                    enabled = !busy.value
                ) { Text("Cancelar") }
            }
        )
    }

    // The preview is rendered apart from the dialog, so it can open over the review or over the
    // card, with sharing turned off.
    preview.value?.let { (file, filename) ->
        PrivatePdfPreview(
            file = file,
            filename = filename,
            onClose = { preview.value = null },
            title = "Cédula fiscal",
            allowShare = false
        )
    }
}

/**
 * Any blank or whitespace-only value is shown as "not detected". For example, an RFC of "  "
 * becomes the placeholder.
 */
private fun String.orUndetected() = ifBlank { "No detectado · completar manualmente" }
