package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.feature.dashboard.CustomerGateway

// Lets the user pick the billing receiver; the picked contact is kept as JSON in the
// candidate state and copied into the receiver state once confirmed.
@Composable
private fun ChooseReceiverScreen(
    candidate: CustomerSelection?,
    receiverJson: MutableState<String?>,
    candidateJson: MutableState<String?>,
    receiverFormJson: MutableState<String?>,
    candidateFormJson: MutableState<String?>,
    receiverUseJson: MutableState<String?>,
    candidateForm: CustomerForm,
    dismiss: MutableState<Boolean>,
    customerGateway: CustomerGateway,
    enabled: Boolean,
) {
    // Enabling depends on the candidate parameter, not on candidateJson, so the button follows
    // what the caller passes in.
    val canUse = candidate != null
    Column(
        modifier = Modifier
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "¿A quién se factura?",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "El propietario del vehículo y el servicio se conservarán.",
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives the picker all the height left over, so the picker scrolls and the
        // buttons below stay visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // A cleared selection stores null, but the form is always serialized, even when it is
            // empty.
            CustomerContactPicker(
                gateway = customerGateway,
                currentContact = candidate,
                initialForm = candidateForm,
                enabled = enabled,
                onChange = { selection, form ->
                    candidateJson.value = selection?.let { ApiClient.gson.toJson(it) }
                    candidateFormJson.value = ApiClient.gson.toJson(form)
                },
            )
        }
        // Confirming copies the candidate JSON strings into the receiver states exactly as they
        // are, so a null candidate selection becomes a null receiver. The use value comes from the
        // candidateForm parameter, not from the last form serialized in onChange.
        Button(
            onClick = {
                receiverJson.value = candidateJson.value
                receiverFormJson.value = candidateFormJson.value
                receiverUseJson.value = candidateForm.use
                dismiss.value = false
            },
            enabled = canUse,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("billing_use_receiver"),
        ) {
            Text("Usar este contacto")
        }
        // Cancel only sets dismiss and leaves every receiver state unchanged.
        TextButton(
            onClick = { dismiss.value = false },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Cancelar")
        }
    }
}
