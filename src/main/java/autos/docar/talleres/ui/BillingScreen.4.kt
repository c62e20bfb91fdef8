package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.CustomerCatalogs

@Composable
private fun UseButtonsColumn(receiverCatalogs: MutableState<CustomerCatalogs>, receiverUse: MutableState<String>, chooseUse: MutableState<Boolean>) {
    // A long uses list scrolls within 420dp instead of growing the dialog. An empty list shows no
    // buttons.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        receiverCatalogs.value.uses.forEach { use ->
            TextButton(
                onClick = {
                    receiverUse.value = use.code
                    chooseUse.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("${use.code} · ${use.name}") }
        }
    }
}

@Composable
private fun ChooseUseDismissButton(chooseUse: MutableState<Boolean>) {
    TextButton(onClick = { chooseUse.value = false }) { Text("Cerrar") }
}

// Hides the payment dialog and forwards the entered payment data.
private fun onPaymentSubmit(onAction: (String, Map<String, Any?>) -> Unit, showPayment: MutableState<Boolean>): (Map<String, Any?>) -> Unit = { payload ->
    showPayment.value = false
    onAction("pay", payload)
}

@Composable
private fun CancelReasonContent(reason: MutableState<String>) {
    Column {
        Text("No se borrará el historial. Las facturas con pagos o CFDI requieren revisión contable/fiscal.")
        // Typed or pasted text is cut to 500 characters, so the reason sent on cancel never
        // exceeds that.
        OutlinedTextField(value = reason.value, onValueChange = { reason.value = it.take(500) }, label = { Text("Motivo") }, modifier = Modifier.testTag("billing_cancel_reason"))
    }
}

@Composable
private fun CancelConfirmButton(onAction: (String, Map<String, Any?>) -> Unit, reason: MutableState<String>, showCancel: MutableState<Boolean>) {
    // Enabled only when the trimmed reason has at least 10 characters, so "   abc    " counts as 3
    // and stays disabled. The same trimmed text is sent, and the dialog is hidden before the
    // action runs.
    TextButton(
        onClick = { showCancel.value = false; onAction("cancel", mapOf("reason" to reason.value.trim())) },
        enabled = reason.value.trim().length >= 10
    ) { Text("Cancelar factura") }
}

@Composable
private fun CancelDismissButton(showCancel: MutableState<Boolean>) {
    TextButton(onClick = { showCancel.value = false }) { Text("Volver") }
}
