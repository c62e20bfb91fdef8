/*
 * Renders the screen's view model state as one scrolling column. The column holds a refresh
 * button, a progress bar while busy, any error text, a card with the last invitation text that a
 * button clears, and one card for each entry of the JSON data's "services" array. Each service's
 * "actions" array becomes buttons that send the action's name to the model, with a payload holding
 * that service's id. Every action button, like refresh, is disabled while state.busy is set. All
 * string fields are read through bridgeText, so a missing key or a JSON null shows as empty text.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

/**
 * Motora Clientes, the app in which the workshop's customers follow their services (ClientBridgeModel):
 * each service with its customer's invitation and the actions the server offers on it, and the text
 * of the last invitation issued, to hand to the customer, until it is closed.
 */
@Composable
internal fun ClientBridgeScreen(onBack: () -> Unit) {
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so the same instance and
    // its state outlive recompositions and configuration changes.
    val model: ClientBridgeModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, so the screen reads the latest state
    // again when it returns.
    val state by model.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("Volver al perfil") }
        Text("Motora Clientes", style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = model::refresh, enabled = !state.busy) { Text("Actualizar") }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.invitation?.let { invitation ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Invitación para el cliente", style = MaterialTheme.typography.titleSmall)
                    Text(invitation)
                    TextButton(onClick = model::clearInvitation) { Text("Cerrar invitación") }
                }
            }
        }
        // This is null when the data is null or when "services" is absent or not an array; in that
        // case neither the empty message nor any card is drawn.
        val services = state.data?.optJSONArray("services")
        // A null array compares unequal to 0, so the message appears only when the server sent an
        // array with no items.
        if (services?.length() == 0) Text("El taller aún no tiene servicios.")
        // The range is empty when services is null, so the !! on the next line is reached only
        // with an array present.
        for (index in 0 until (services?.length() ?: 0)) {
            val service = services!!.getJSONObject(index)
            val reference = service.bridgeText("reference")
            // A service without an "actions" array gets a card with no buttons.
            val actions = service.optJSONArray("actions")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("$reference · ${service.bridgeText("customer_name")}", style = MaterialTheme.typography.titleSmall)
                    Text(service.bridgeText("vehicle"))
                    Text(service.bridgeText("status_label"), style = MaterialTheme.typography.bodySmall)
                    for (position in 0 until (actions?.length() ?: 0)) {
                        val action = actions!!.getJSONObject(position)
                        // Each click builds a fresh payload. A service with id 42 sends
                        // {"customer_service_id":42}, and one without an id sends 0, because that
                        // is what optLong returns when the key is missing.
                        OutlinedButton(
                            onClick = { model.action(action.bridgeText("name"), JSONObject().put("customer_service_id", service.optLong("id"))) },
                            enabled = !state.busy,
                        ) { Text("${action.bridgeText("label")} · $reference") }
                    }
                }
            }
        }
    }
}

/** A text of the bridge's JSON; a missing key or a JSON null reads as empty. */
internal fun JSONObject.bridgeText(key: String): String = if (isNull(key)) "" else optString(key)
