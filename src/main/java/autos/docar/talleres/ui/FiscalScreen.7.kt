package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.feature.dashboard.FiscalUiState
import autos.docar.talleres.ui.theme.DocarAmber
import autos.docar.talleres.ui.theme.DocarGreen
import autos.docar.talleres.ui.theme.DocarRed

@Composable
fun ColumnScope.FiscalCardContent(
    profile: FiscalProfile,
    savedForm: Boolean,
    enabled: Boolean,
    hasCer: Boolean,
    hasKey: Boolean,
    state: FiscalUiState,
    onCer: () -> Unit,
    onKey: () -> Unit,
    onUpload: (password: String, replace: Boolean) -> Unit,
    onCheck: () -> Unit,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    passwordState: MutableState<String>,
    confirmedState: MutableState<Boolean>,
    replacementState: MutableState<Boolean>,
) {
    // These delegate to caller-owned state, so every edit here is written straight into the
    // caller's values and survives recomposition of this card.
    var password by passwordState
    var confirmed by confirmedState
    var replace by replacementState

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("2. Certificado de sello digital", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Any status other than "local_valid" or "expired" falls through to the pending message,
        // and the colour below follows the same split.
        val status = when (profile.csdStatus) {
            "local_valid" -> "Comprobación local correcta"
            "expired" -> "CSD vencido · requiere renovación"
            else -> "CSD pendiente de carga"
        }
        val color = when (profile.csdStatus) {
            "local_valid" -> DocarGreen
            "expired" -> DocarRed
            else -> DocarAmber
        }
        Text(status, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("fiscal_csd_status"))
        if (profile.serial.isNotBlank()) Text("Certificado: ${profile.serial}\nVigencia hasta: ${profile.expiresAt} UTC", style = MaterialTheme.typography.bodySmall)
        Text("Carga el CSD destinado a facturación, no tu e.firma. Los archivos y la contraseña se protegen en el servidor; no se guardan en esta app.")
        if (!profile.configured) Text("Guarda primero los datos fiscales para asignar tu empresa.", color = DocarAmber)
        if (profile.configured && !savedForm) Text("Guarda los cambios de los datos fiscales antes de cargar el CSD.", color = DocarAmber)
        OutlinedButton(onCer, Modifier.fillMaxWidth().testTag("fiscal_cer"), enabled = enabled && profile.configured && savedForm) { Icon(Icons.Default.AttachFile, null); Text(if (hasCer) " .cer seleccionado ✓" else " Seleccionar certificado .cer") }
        OutlinedButton(onKey, Modifier.fillMaxWidth().testTag("fiscal_key"), enabled = enabled && profile.configured && savedForm) { Icon(Icons.Default.Lock, null); Text(if (hasKey) " .key seleccionado ✓" else " Seleccionar llave .key") }
        // Unlike the file pickers, this field does not wait for savedForm. Input past 256
        // characters, including pasted text, is dropped without notice.
        OutlinedTextField(
            password,
            { password = it.take(256) },
            Modifier.fillMaxWidth().testTag("fiscal_password"),
            enabled = enabled && profile.configured,
            label = { Text("Contraseña privada del CSD") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); keyboard?.hide() }),
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Toggling clears focus and hides the keyboard so the password field is no longer
            // being edited.
            Checkbox(confirmed, {
                confirmed = it
                focus.clearFocus()
                keyboard?.hide()
            }, Modifier.testTag("fiscal_consent"), enabled = enabled && profile.configured)
            Text("Autorizo guardar el CSD en la empresa de mi taller para su futura facturación.", modifier = Modifier.padding(top = 10.dp))
        }
        // Every status other than exactly "missing" shows this box, including values displayed as
        // pending, and the upload then requires it to be ticked.
        if (profile.csdStatus != "missing") Row(verticalAlignment = Alignment.Top) {
            Checkbox(replace, {
                replace = it
                focus.clearFocus()
                keyboard?.hide()
            }, Modifier.testTag("fiscal_replace"), enabled = enabled)
            Text("Confirmo la renovación del CSD. Si los archivos no pasan la comprobación, se conservará el anterior.", modifier = Modifier.padding(top = 10.dp))
        }
        // Consent is reset along with the password, so every upload needs a fresh tick, while the
        // replace flag is read at click time and kept. The button is enabled only when both files
        // are picked, the password is not blank, consent is given, and either the status is
        // "missing" or replacement is confirmed.
        Button({
            // The password is cleared from state before it is handed to the upload callback.
            val secret = password
            password = ""
            confirmed = false
            keyboard?.hide()
            onUpload(secret, replace)
        }, Modifier.fillMaxWidth().testTag("fiscal_upload"), enabled = enabled && profile.configured && savedForm && hasCer && hasKey && password.isNotBlank() && confirmed && (profile.csdStatus == "missing" || replace)) {
            Icon(Icons.Default.VerifiedUser, null); Text(if (state.busy) " Comprobando..." else " Guardar y comprobar CSD")
        }
        // Rechecking is offered only when the status says files are already held.
        if (profile.csdStatus != "missing") OutlinedButton(onCheck, Modifier.fillMaxWidth().testTag("fiscal_check"), enabled = enabled) { Text("Comprobar nuevamente los archivos puestos en custodia") }
    }
}
