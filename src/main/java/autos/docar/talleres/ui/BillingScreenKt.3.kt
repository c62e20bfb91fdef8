package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.BillingSource
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarPurple

// Body of the billing card: summary of the saved quote, the invoice receiver section
// and the controls that start the invoice draft.
@Composable
private fun ColumnScope.BillingCardContent(
    source: BillingSource,
    enabled: Boolean,
    customerGateway: CustomerGateway?,
    receiverForm: CustomerForm?,
    onCustomer: (() -> Unit)?,
    chooseReceiver: MutableState<Boolean>,
    state: BillingUiState,
    confirmation: MutableState<String?>,
    receiverCatalogs: MutableState<CustomerCatalogs>,
    chooseUse: MutableState<Boolean>,
    receiverUse: MutableState<String>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(source.reference, color = docarBlue, fontWeight = FontWeight.Bold)
        Text(source.customer)
        Text(
            "Presupuesto guardado · versión ${source.version}",
        )
        Text(
            billingMoney(source.total, source.currency),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(source.notice, style = MaterialTheme.typography.bodySmall)
        if (source.demoEnabled) {
            Text(
                "DEMOSTRACIÓN · Sin validez fiscal",
                color = docarPurple,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Presupuesto → Pedido autorizado → Borrador → Validación → CFDI de prueba",
                style = MaterialTheme.typography.bodySmall,
            )
            // An order in state "sale" counts as authorized. Otherwise authorization is offered
            // only for a saved quote with a positive total.
            if (source.orderState == "sale") {
                Text(
                    "Pedido autorizado: ${source.orderName}",
                    modifier = Modifier.testTag("billing_order_authorized"),
                    color = docarGreen,
                )
            } else if (source.quoteId > 0L && source.total > 0.0) {
                Button(
                    onClick = { confirmation.value = "demo_authorize" },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().testTag("billing_demo_authorize"),
                ) { Text("Autorizar pedido de demostración") }
            }
        }
        // The whole receiver section depends on the gateway; without it the card shows only the
        // quote and the create control.
        if (customerGateway != null) {
            HorizontalDivider()
            Text("Receptor de la factura", color = docarBlue, fontWeight = FontWeight.Bold)
            Text(
                receiverForm?.legalName?.ifBlank { null } ?: receiverForm?.name ?: source.customer,
                modifier = Modifier.testTag("billing_receiver_name"),
            )
            receiverForm?.let { f ->
                CustomerFiscalStatus(f)
            }
            if (onCustomer != null) {
                OutlinedButton(
                    onClick = onCustomer,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().testTag("billing_customer_data"),
                ) { Text("Actualizar datos del cliente") }
            }
            TextButton(
                onClick = { chooseReceiver.value = true },
                enabled = enabled,
                modifier = Modifier.testTag("billing_other_receiver"),
            ) { Text("Otro receptor ya registrado") }
            OutlinedButton(
                onClick = { chooseUse.value = true },
                enabled = enabled && receiverCatalogs.value.uses.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("billing_receiver_use"),
            ) {
                // Matches the selected code against the loaded catalog. A code missing from the
                // catalog, or an empty selection, shows the prompt to complete it rather than a
                // stale code.
                val use = receiverCatalogs.value.uses.firstOrNull { it.code == receiverUse.value }
                Text(if (use == null) "Uso CFDI: completar antes de timbrar" else "Uso CFDI: ${use.code} · ${use.name}")
            }
            Text(
                "Confirma el uso para esta factura. No cambia los datos del propietario ni los documentos anteriores.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (source.canCreate) {
            Button(
                onClick = { confirmation.value = "create" },
                enabled = enabled && state.page != null && source.quoteId > 0 && source.total > 0,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_create"),
            ) { Text("Crear borrador de factura") }
        } else {
            // When creation is not allowed, the blocker reason replaces the button.
            Text(source.createBlocker, color = docarBlue)
        }
    }
}
