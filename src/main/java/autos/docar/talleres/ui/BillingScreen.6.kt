package autos.docar.talleres.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.BillingMethod
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch

data class PendingBillingStatus(
    val invoice: BillingInvoice,
    val status: String,
    val paid: Boolean,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BillingPaymentDialog(
    pending: PendingBillingStatus,
    session: DocarSession,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val invoice = pending.invoice
    val methods = invoice.paymentMethods
    /**
     * Every field below is keyed on the invoice id and the paid flag, so it resets to its default
     * when either changes.
     */
    val amount = remember(pending.invoice.id, pending.paid) { mutableStateOf("") }
    val reference = remember(pending.invoice.id, pending.paid) { mutableStateOf("") }
    val methodId = remember(pending.invoice.id, pending.paid) {
        // This prefers the method marked as default, otherwise the first one. With no methods it
        // stays null and Registrar stays disabled.
        mutableStateOf(methods.firstOrNull { it.defaultMethod }?.id ?: methods.firstOrNull()?.id)
    }
    /**
     * Today is taken once per key, so it becomes the default payment date.
     */
    val today = remember(pending.invoice.id, pending.paid) { LocalDate.now().toString() }
    val date = remember(pending.invoice.id, pending.paid) { mutableStateOf(today) }
    val showDate = remember(pending.invoice.id, pending.paid) { mutableStateOf(false) }
    /**
     * A comma is accepted as the decimal separator, so "12,50" parses as 12.50. The result is null
     * for blank or non-numeric text, and it is recomputed on every recomposition.
     */
    val parsed = amount.value.trim().replace(",", ".").toBigDecimalOrNull()
    val method = methods.firstOrNull { it.id == methodId.value }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Registrar pago") },
        text = {
            val focus = LocalFocusManager.current
            val keyboard = LocalSoftwareKeyboardController.current
            // Clears focus and hides the soft keyboard before acting on another control.
            val finishInput: () -> Unit = remember(focus, keyboard) {
                {
                    focus.clearFocus(true)
                    keyboard?.hide()
                }
            }
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Saldo: " + billingMoney(invoice.balance, invoice.currency), fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.take(18) },
                    modifier = Modifier.testTag("billing_payment_amount"),
                    label = { Text("Monto pagado", color = Color.Black) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finishInput() }),
                    singleLine = true,
                )
                // The partial-payment notice appears only when the amount is strictly between zero
                // and the balance. An amount equal to the balance settles the invoice.
                if (parsed != null && parsed > BigDecimal.ZERO && parsed < BigDecimal.valueOf(invoice.balance)) {
                    Text("Será un abono parcial. La factura seguirá abierta.", color = docarBlue)
                }
                methods.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                finishInput()
                                methodId.value = item.id
                            }
                            .heightIn(min = 48.dp)
                            .testTag("billing_method_${item.code}"),
                    ) {
                        RadioButton(
                            selected = methodId.value == item.id,
                            onClick = {
                                finishInput()
                                methodId.value = item.id
                            },
                        )
                        Text(item.name)
                    }
                }
                // Methods flagged as bank-pending show a notice that the invoice will not appear
                // as paid until bank reconciliation.
                method?.takeIf { it.bankPending }?.let {
                    Text(
                        "Esta tarjeta requiere conciliación bancaria en Soamin antes de mostrar Pagada.",
                        color = docarAmber,
                    )
                }
                OutlinedButton(
                    onClick = {
                        finishInput()
                        showDate.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.CalendarMonth, contentDescription = null)
                    Text(" Fecha: ${date.value}")
                }
                OutlinedTextField(
                    value = reference.value,
                    onValueChange = { reference.value = it.take(120) },
                    label = { Text("Referencia opcional", color = Color.Black) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finishInput() }),
                    singleLine = true,
                )
                Text(
                    "Registra únicamente dinero recibido. No se enviará ningún CFDI o complemento de pago.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = methodId.value != null && parsed != null && parsed > BigDecimal.ZERO &&
                    parsed <= BigDecimal.valueOf(invoice.balance),
                onClick = {
                    scope.launch {
                        runCatching {
                            session.requireApi().recordBillingPayment(
                                pending.invoice.id,
                                methodId.value!!,
                                date.value,
                                amount.value.trim().replace(",", "."),
                                reference.value.trim().ifEmpty { null },
                            )
                            // This closes the dialog only after the payment call returns without
                            // throwing.
                            onDone()
                        }.onFailure {
                            session.show(
                                when (DocarApiException().classifyApiFailure(it)) {
                                    ApiFailure.Authentication -> "Tu sesión venció. Inicia sesión de nuevo."
                                    ApiFailure.Network -> "Sin conexión."
                                    ApiFailure.Validation -> "Datos de pago incorrectos."
                                    ApiFailure.Server -> "Soamin no confirmó el pago."
                                },
                            )
                        }
                    }
                },
            ) { Text("Registrar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
    /**
     * The date picker is shown as its own dialog above the payment dialog while showDate is set.
     */
    if (showDate.value) {
        // The picker works in UTC epoch millis, so the stored ISO date is read at UTC midnight; an
        // unparseable date falls back to the current time.
        val state = rememberDatePickerState(runCatching { LocalDate.parse(date.value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrDefault(System.currentTimeMillis()))
        DatePickerDialog(
            onDismissRequest = { showDate.value = false },
            confirmButton = {
                TextButton(
                    enabled = state.selectedDateMillis != null,
                    onClick = {
                        date.value = Instant.ofEpochMilli(state.selectedDateMillis!!).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        showDate.value = false
                    },
                ) { Text("Seleccionar") }
            },
            dismissButton = { TextButton(onClick = { showDate.value = false }) { Text("Cancelar") } },
        ) { DatePicker(state) }
    }
}
