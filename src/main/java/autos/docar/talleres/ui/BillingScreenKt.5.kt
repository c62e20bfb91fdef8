package autos.docar.talleres.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.BillingMethod
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.CustomerGateway
import java.time.Instant
import java.time.ZoneOffset

@Composable
internal fun BillingPaymentSaveButton(
    onSave: (Map<String, Any>) -> Unit,
    date: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    selectedMethod: BillingMethod?,
    canPay: Boolean
) {
    // The save lambda calls requireNotNull on selectedMethod, which throws if no method is chosen.
    // Callers must keep canPay false whenever selectedMethod is null. A decimal comma is turned
    // into a dot, so "12,50" is sent as "12.50", and surrounding spaces are trimmed from the
    // reference.
    TextButton(
        onClick = {
            onSave(
                mapOf(
                    "amount" to amount.value.replace(',', '.'),
                    "date" to date.value,
                    "journal_id" to requireNotNull(selectedMethod).id,
                    "reference" to reference.value.trim()
                )
            )
        },
        modifier = Modifier.testTag("billing_payment_save"),
        enabled = canPay
    ) { Text("Registrar pago") }
}

@Composable
internal fun BillingPaymentCancelButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Cancelar") }
}

@Composable
internal fun BillingPaymentDateConfirmButton(date: MutableState<String>, pickerState: DatePickerState, showDatePicker: MutableState<Boolean>) {
    // The picker's millis are read in UTC so the chosen day is kept; reading them in a zone west
    // of UTC would shift the result to the previous day. The date is stored as ISO text such as
    // "2024-03-05". With no selection the date is left unchanged, but the picker still closes.
    TextButton(
        onClick = {
            val millis = pickerState.selectedDateMillis
            if (millis != null) date.value = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
            showDatePicker.value = false
        }
    ) { Text("OK") }
}

@Composable
internal fun BillingPaymentDateDismissButton(showDatePicker: MutableState<Boolean>) {
    TextButton(onClick = { showDatePicker.value = false }) { Text("Cancelar") }
}

@Composable
internal fun ColumnScope.BillingPaymentDatePicker(pickerState: DatePickerState) {
    DatePicker(state = pickerState)
}

// Re-invokes the screen with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingScreen(
    state: BillingUiState,
    onClose: () -> Unit,
    onFilter: (Long?, String) -> Unit,
    onDate: (String) -> Unit,
    onSave: (BillingInvoice, Map<String, Any>) -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    customerGateway: CustomerGateway,
    onChanged: () -> Unit
) {
    BillingScreen(state, onClose, onFilter, onDate, onSave, onRefresh, onAdd, customerGateway, onChanged)
}

// Re-invokes the payment dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingPaymentDialog(
    invoice: BillingInvoice,
    onClose: () -> Unit,
    onSave: (Map<String, Any>) -> Unit
) {
    BillingPaymentDialog(invoice, onClose, onSave)
}

// Re-invokes the filter date dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingFilterDateDialog(onClose: () -> Unit, onDate: (String) -> Unit) {
    BillingFilterDateDialog(onClose, onDate)
}

// Re-invokes the billing dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingDialog(serviceId: Long?, onClose: () -> Unit) {
    BillingDialog(serviceId, onClose)
}
