package autos.docar.talleres.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.BillingInvoice
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
private fun BillingFilterDateDialog(onClose: () -> Unit, onDate: (String) -> Unit) {
    val picker = rememberDatePickerState()
    // The picker reports midnight UTC of the chosen day, so converting at UTC gives that same
    // calendar day in any device zone. Confirm stays disabled until a day is picked.
    DatePickerDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = { picker.selectedDateMillis?.let { onDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) } }, enabled = picker.selectedDateMillis != null) { BillingFilterDateConfirmText() } }, dismissButton = { TextButton(onClose) { BillingFilterDateCancelText() } }) { DatePicker(picker) }
}

@Composable
private fun BillingPaymentDialog(inv: BillingInvoice, onClose: () -> Unit, onSave: (Map<String, Any?>) -> Unit) {
    // Starts at the full balance with two decimals, so 120 shows as "120.00".
    var amount by rememberSaveable { mutableStateOf(BigDecimal.valueOf(inv.balance).setScale(2).toPlainString()) }
    // Defaults to today, or to the invoice date when that is later
    var date by rememberSaveable { mutableStateOf(maxOf(LocalDate.now(), runCatching { LocalDate.parse(inv.date) }.getOrDefault(LocalDate.now())).toString()) }
    var reference by rememberSaveable { mutableStateOf("") }
    var methodId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Only the id is saved. If the id is not in paymentMethods, method is null and save stays off.
    val method = inv.paymentMethods.firstOrNull { it.id == methodId }
    var showDate by remember { mutableStateOf(false) }
    // A comma counts as the decimal separator, so "12,5" reads as 12.5.
    val value = amount.replace(',', '.').toBigDecimalOrNull()
    // Save needs a method and an amount above zero, no more than the balance, with at most two
    // decimals (10.005 is refused).
    val valid = value != null && value > BigDecimal.ZERO && value <= BigDecimal.valueOf(inv.balance) && value.scale() <= 2 && method != null
    // The clear box over the date field makes a tap anywhere on it open the picker, and its Button
    // role lets screen readers announce it. The amount is sent as its normalized string, not as a
    // number.
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(enabled = valid, onClick = { onSave(mapOf("amount" to amount.replace(',', '.'), "date" to date, "method" to method?.id, "reference" to reference)) }) { BillingPaymentSaveText() } }, dismissButton = { TextButton(onClose) { BillingPaymentCancelText() } }, title = { BillingPaymentTitleText() }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedTextField(amount, { amount = it }, label = { BillingPaymentAmountLabel() }, isError = value == null || value > BigDecimal.valueOf(inv.balance), modifier = Modifier.fillMaxWidth()); Box { BillingDropdownField(date, { showDate = true }, { BillingPaymentDateLabel(); Icon(emojiIcon("📅"), null) }, Modifier.fillMaxWidth()); Box(Modifier.matchParentSize().semantics { role = Role.Button }.clickable(onClick = { showDate = true })) }; BillingMethodSelectField(method, inv.paymentMethods) { methodId = it }; OutlinedTextField(reference, { reference = it }, label = { BillingPaymentReferenceLabel() }, modifier = Modifier.fillMaxWidth()) } })
    // Confirming with no day picked closes the picker and keeps the current date.
    if (showDate) { val picker = rememberDatePickerState(); DatePickerDialog(onDismissRequest = { showDate = false }, confirmButton = { TextButton({ picker.selectedDateMillis?.let { date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }; showDate = false }) { BillingPaymentDateConfirmText() } }, dismissButton = { TextButton({ showDate = false }) { BillingPaymentDateCancelText() } }) { DatePicker(picker) } }
}
