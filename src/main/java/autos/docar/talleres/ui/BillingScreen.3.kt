package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.core.network.FiscalIssuer
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.CustomerGateway

// This file holds one part of the billing screen's helpers. It covers the query
// updates for the filter fields, the confirmation title and hint texts, the
// confirm and cancel buttons, the candidate JSON state accessors, and the
// surface that wraps the billing content.
private fun applyIssuerCleared(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
) = onQuery(state.query - "issuer_company_id", false)

/**
 * The company id is stored as text because the query map holds only strings. Choosing an issuer
 * replaces the previous one.
 */
private fun applyIssuerSelected(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    issuer: FiscalIssuer,
) = onQuery(state.query + ("issuer_company_id" to issuer.companyId.toString()), false)

private fun applyStateSelected(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    key: String,
) = onQuery(state.query + ("state" to key), false)

/**
 * Blank fields are still written as empty strings, overwriting any earlier search, from or to
 * value. Other keys such as issuer or state are kept.
 */
private fun applyDateFilters(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    searchDelegate: MutableState<String>,
    fromDateDelegate: MutableState<String>,
    toDateDelegate: MutableState<String>,
) = onQuery(
    state.query + mapOf(
        "search" to searchDelegate.value,
        "from" to fromDateDelegate.value,
        "to" to toDateDelegate.value,
    ),
    false,
)

private fun resetFilters(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    searchDelegate: MutableState<String>,
    fromDateDelegate: MutableState<String>,
    toDateDelegate: MutableState<String>,
) {
    // The local fields are cleared first so the inputs show empty values. The empty map then also
    // drops the issuer and state filters.
    searchDelegate.value = ""
    fromDateDelegate.value = ""
    toDateDelegate.value = ""
    onQuery(emptyMap(), false)
}

/**
 * The only helper here that passes true. The filter helpers pass false and never trigger this run
 * flag.
 */
private fun runQuery(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
) = onQuery(state.query, true)

/**
 * Any action not listed, including "", falls through to the generic validation title. The hint
 * text below follows the same rule.
 */
@Composable
private fun BillingConfirmationTitle(confirmationDelegate: MutableState<String>) =
    Text(
        when (confirmationDelegate.value) {
            "create" -> "Crear borrador"
            "demo_prepare" -> "Revisar CFDI de prueba"
            "demo_authorize" -> "Autorizar pedido de prueba"
            "demo_recover" -> "Recuperar el mismo documento"
            "demo_send" -> "Confirmar timbrado de prueba"
            else -> "Validar factura"
        },
    )

@Composable
private fun BillingConfirmationHint(
    receiverForm: CustomerForm?,
    state: BillingUiState,
    confirmationDelegate: MutableState<String>,
) {
    val action = confirmationDelegate.value
    Text(
        when (action) {
            "create" -> {
                // Uses the form's legal name, or its name when the legal name is blank. Without a
                // form it falls back to the source's customer, and then to an empty string.
                val receiverName = receiverForm?.legalName?.ifBlank { receiverForm.name } ?: state.source?.customer.orEmpty()
                "Confirma que el cliente autorizó el presupuesto guardado y revisa a quién se factura: ${receiverName}. Se creará una factura relacionada al pedido; no se generará ningún CFDI."
            }

            "demo_prepare" ->
                "RFC de prueba XIA190128J61. Servicio de prueba: 100.00 + IVA 16.00 = 116.00 MXN. Público en general, S01, régimen 616, Efectivo y PUE. Se prepararán los datos, sin enviarlos aún al proveedor."

            "demo_authorize" ->
                "Se confirmará el pedido de venta del presupuesto guardado por 116.00 MXN. Todavía no se creará una factura ni se registrará un cobro."

            "demo_recover" ->
                "Docar autorizó una recuperación puntual. Se enviarán exactamente el mismo RFC, serie, folio y datos del intento original. El proveedor devuelve el XML existente si ya lo timbró. No se creará otra factura ni se registrará un cobro. Solo se permite una recuperación."

            "demo_send" ->
                "Enviar UNA solicitud al proveedor en modo de prueba. No tiene validez fiscal y no registra un cobro. Si se pierde la conexión, consulta el resultado; no crees otra factura."

            else ->
                "Se asignará el folio y se registrará la cuenta por cobrar en Soamin. Revisa cliente, conceptos, IVA y total antes de continuar."
        },
    )
}

@Composable
private fun BillingConfirmButton(
    receiver: CustomerSelection?,
    receiverUseDelegate: MutableState<String>,
    onAction: (String, Map<String, Any?>) -> Unit,
    confirmationDelegate: MutableState<String>,
) = TextButton(
    onClick = { confirmBillingAction(receiver, onAction, confirmationDelegate, receiverUseDelegate) },
    modifier = Modifier.testTag("billing_confirm"),
) { Text("Confirmar") }

private fun confirmBillingAction(
    receiver: CustomerSelection?,
    onAction: (String, Map<String, Any?>) -> Unit,
    confirmationDelegate: MutableState<String>,
    receiverUseDelegate: MutableState<String>,
) {
    // Read the action before clearing it. Clearing the state closes the dialog, and reading
    // afterwards would send an empty action.
    val action = confirmationDelegate.value
    confirmationDelegate.value = ""
    val payload = linkedMapOf<String, Any?>()
    // Every action starting with "demo_" carries consent=true. Other actions send no consent key.
    if (action.startsWith("demo_")) payload["consent"] = true
    // Only "create" gets the receiver and its use. Other actions ignore any selected receiver.
    if (action == "create") {
        receiver?.let { payload["receiver"] = it }
        // A blank use is left out of the payload rather than sent as an empty string.
        if (receiverUseDelegate.value.isNotBlank()) payload["receiver_use"] = receiverUseDelegate.value
    }
    onAction(action, payload)
}

@Composable
private fun BillingCancelButton(confirmationDelegate: MutableState<String>) =
    TextButton(onClick = { confirmationDelegate.value = "" }) { Text("Cancelar") }

private fun readCandidateJson(candidateJsonDelegate: MutableState<String>): String =
    candidateJsonDelegate.value

private fun writeCandidateJson(
    candidateJsonDelegate: MutableState<String>,
    value: String,
) {
    candidateJsonDelegate.value = value
}

private fun readCandidateFormJson(candidateFormJsonDelegate: MutableState<String>): String =
    candidateFormJsonDelegate.value

private fun writeCandidateFormJson(
    candidateFormJsonDelegate: MutableState<String>,
    value: String,
) {
    candidateFormJsonDelegate.value = value
}
@Composable
private fun BillingScreenSurface(
    candidate: CustomerSelection?,
    receiverJsonDelegate: MutableState<String>,
    candidateJsonDelegate: MutableState<String>,
    receiverFormJsonDelegate: MutableState<String>,
    candidateFormJsonDelegate: MutableState<String>,
    receiverUseDelegate: MutableState<String>,
    candidateForm: CustomerForm?,
    chooseReceiverDelegate: MutableState<Boolean>,
    customerGateway: CustomerGateway,
    enabled: Boolean,
) = Surface(Modifier.fillMaxSize()) {
    BillingScreenBody(
        candidate,
        receiverJsonDelegate,
        candidateJsonDelegate,
        receiverFormJsonDelegate,
        candidateFormJsonDelegate,
        receiverUseDelegate,
        candidateForm,
        chooseReceiverDelegate,
        customerGateway,
        enabled,
    )
}
