package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun issuerConfirmButton(
    busy: Boolean,
    confirm: MutableState<String>,
    onAction: (String) -> Unit,
) {
    // Disabled while busy, so confirm cannot fire again until the flag drops.
    TextButton(
        onClick = { issuerConfirmAction(onAction, confirm) },
        enabled = !busy,
        modifier = Modifier.testTag("issuer_confirm"),
    ) { Text("CONFIRMAR") }
}

// Takes the pending action, clears it, then hands it on.
private fun issuerConfirmAction(onAction: (String) -> Unit, confirm: MutableState<String>) {
    // Read before clearing; swapping these two lines would hand onAction an empty string.
    val action = confirm.value
    // Cleared before onAction runs, so confirm is already empty even if onAction throws.
    confirm.value = ""
    onAction(action)
}

@Composable
private fun issuerClearButton(confirm: MutableState<String>) {
    // Drops the pending action without ever calling onAction.
    TextButton(
        onClick = { confirm.value = "" },
    ) { Text("Cancelar") }
}

@Composable
private fun FiscalField(
    label: String,
    value: String,
    tag: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}
