/*
 * Shows an editable card for a workshop's default quotation conditions and sends the trimmed text
 * to onSave. The draft lives only in this composable until saved, and every control is disabled
 * while the profile is not linked or a save is running.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.WorkshopProfileData

@Composable
fun WorkshopQuotationConditionsCard(profile: WorkshopProfileData, saving: Boolean, onSave: (String) -> Unit) {
    // The keys reset the draft whenever the profile reference or its stored conditions change,
    // such as after a successful save. Otherwise the draft survives configuration changes, and
    // null stored conditions start as an empty string.
    var text by rememberSaveable(profile.reference, profile.quotationConditions) { mutableStateOf(profile.quotationConditions.orEmpty()) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Icon(Icons.Default.Description, null, tint = MaterialTheme.colorScheme.primary); Text("Condiciones de tus presupuestos", style = MaterialTheme.typography.titleMedium) }
            Text("Se copiarán en los nuevos presupuestos de este taller. Puedes ajustarlas para cada servicio. Los ya guardados no cambian.", style = MaterialTheme.typography.bodySmall)
            QuotationConditionsField(text, { text = it }, profile.linked && !saving, "workshop-conditions")
            // This only replaces the local draft with SuggestedQuotationConditions; nothing is
            // persisted until the save button is pressed.
            TextButton({ text = SuggestedQuotationConditions }, enabled = profile.linked && !saving) { Text("Restaurar condiciones predeterminadas") }
            Text("Revisa que la redacción sea adecuada para tu taller antes de publicarla. Dejar el campo vacío elimina las condiciones predeterminadas.", style = MaterialTheme.typography.bodySmall)
            // Enabled only when the trimmed draft differs from the stored value. For example,
            // stored "A" and draft "A  " compare equal, so the button stays disabled. A blank
            // draft can be saved as "".
            Button({ onSave(text.trim()) }, enabled = profile.linked && !saving && text.trim() != profile.quotationConditions.orEmpty(), modifier = Modifier.fillMaxWidth().testTag("save-workshop-conditions")) { Text(if (saving) "Guardando…" else "Guardar condiciones") }
        }
    }
}
