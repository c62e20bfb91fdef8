package autos.docar.talleres.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalRequest
import autos.docar.talleres.feature.dashboard.FiscalUiState
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import java.io.File

@Composable
fun FiscalContent(state: FiscalUiState, onBack: () -> Unit, onSave: (FiscalRequest) -> Unit, onUploadCertificate: (File) -> Unit, onUploadKey: (File) -> Unit, onUploadFiles: (File, File, String) -> Unit, onValidateProvider: () -> Unit) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null profile counts as not configurable, so every gated control stays disabled until
        // the profile arrives.
        val enabled = state.profile?.canConfigure == true
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                fiscalHeaderSection(onBack, state, profile = state.profile, enabled)
            }
        }
        if (state.loading) {
            Column(modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp)) { CircularProgressIndicator() }
        }
        // Error and success are independent, so both can appear at once, together with the
        // spinner.
        state.error?.let {
            Text(modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, text = it)
        }
        state.success?.let {
            Text(modifier = Modifier.padding(horizontal = 16.dp), color = docarGreen, text = it)
        }
        val profile = state.profile
        // While loading, the identity and provider cards are hidden even if a profile is already
        // present, so nothing can be edited mid-load.
        if (profile == null || state.loading) {
            Text(modifier = Modifier.padding(16.dp), text = "Cargando información fiscal…")
        } else {
            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    fiscalIdentitySection(enabled, profile, state, onSave, onUploadFiles)
                }
            }

            // Keyed on state, so any new FiscalUiState that is not equal to the previous one
            // resets the confirmation flag to false; a pending confirmation never outlives a state
            // update.
            var providerConfirm by remember(state) { mutableStateOf(false) }
            val savedForm = !state.formDirty

            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, style = MaterialTheme.typography.titleMedium, text = "3. Validación con el proveedor")
                    // Any providerStatus outside the three known values, including an empty one,
                    // reads as pending. A rejection with code "registration_required" is shown as
                    // a pending RFC registration instead of a generic review.
                    val statusText = when (profile.providerStatus) {
                        "accepted" -> "CSD aceptado por el proveedor"
                        "rejected" -> if (profile.providerCode == "registration_required") "Alta del RFC pendiente" else "Requiere revisión"
                        "unknown" -> "Resultado no confirmado"
                        else -> "Pendiente de validación con el proveedor"
                    }
                    // Only "accepted" is green; "unknown" and "rejected" share the amber used for
                    // pending.
                    Text(color = if (profile.providerStatus == "accepted") docarGreen else docarAmber, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(top = 8.dp).testTag("fiscal_provider_result"), text = statusText)
                    Text(style = MaterialTheme.typography.bodySmall, text = profile.providerName)
                    if (profile.providerMessage.isNotBlank()) {
                        Text(modifier = Modifier.padding(top = 8.dp).testTag("fiscal_provider_message"), text = profile.providerMessage)
                    }
                    if (profile.providerCheckedAt.isNotBlank()) {
                        // The timestamp is printed as received, with "UTC" appended; it is not
                        // converted to local time.
                        Text(style = MaterialTheme.typography.bodySmall, text = "Última validación: ${profile.providerCheckedAt} UTC")
                    }
                    // Every condition must hold. Unsaved edits block validation even when the CSD
                    // is fine, and csdStatus must be exactly "local_valid"; "missing", "expired"
                    // or any other value keeps the button disabled.
                    val canValidate = enabled && savedForm && profile.configured && profile.csdStatus == "local_valid" && profile.providerAvailable
                    Button(enabled = canValidate, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("fiscal_provider_validate"), onClick = {
                        // Dismiss the keyboard before asking for confirmation
                        focus.clearFocus()
                        keyboard?.hide()
                        providerConfirm = true
                    }) {
                        Icon(imageVector = Icons.Default.VerifiedUser, contentDescription = null)
                        // Only the label follows busy; whether the button is enabled depends on
                        // canValidate alone.
                        Text(text = if (state.busy) " Validando..." else " Validar CSD con el proveedor")
                    }
                    // Only one hint is shown, checked in order missing, expired, then unsaved
                    // form. Any other csdStatus that is not "local_valid" with a saved form
                    // disables the button with no hint here.
                    if (profile.csdStatus == "missing") {
                        Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Completa primero el paso 2: selecciona ambos archivos, escribe la contraseña, marca la autorización y pulsa Guardar y comprobar CSD. Seleccionar los archivos todavía no los guarda.")
                    } else if (profile.csdStatus == "expired") {
                        Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Renueva el CSD en el paso 2 antes de validarlo con el proveedor.")
                    } else if (!savedForm) {
                        Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Guarda los cambios de los datos fiscales antes de validar el CSD con el proveedor.")
                    }
                    // This note does not depend on the step hints above and can appear alongside
                    // them.
                    if (!profile.providerAvailable) {
                        Text(style = MaterialTheme.typography.bodySmall, text = "Docar debe habilitar el servicio seguro de validación con el proveedor.")
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    Text(color = docarAmber, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.testTag("fiscal_provider_status"), text = if (profile.demoEnabled) "Solo CFDI de prueba: continúa desde el presupuesto. El timbrado real sigue bloqueado." else "Timbrado aún no habilitado")
                    // A blank notice falls back to the fixed warning about local-only checks.
                    Text(text = if (profile.notice.isBlank()) "La comprobación local no confirma la autenticidad ni la revocación ante el SAT. Falta validar la conexión segura con el proveedor." else profile.notice)
                    // The issuer registration help stays visible whenever stamping is not allowed,
                    // whatever the provider result.
                    if (!profile.canStamp) {
                        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Icon(imageVector = Icons.Default.SupportAgent, contentDescription = null, tint = docarBlue)
                            Text(color = docarBlue, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.testTag("fiscal_issuer_help_title"), text = "Alta del RFC para timbrado")
                        }
                        Text(modifier = Modifier.padding(top = 8.dp).testTag("fiscal_issuer_help"), text = "Si el proveedor de timbrado no reconoce el RFC de tu taller, solicita al administrador de Docar.autos su alta en el catálogo de emisores del proveedor.")
                        Text(modifier = Modifier.padding(top = 8.dp).testTag("fiscal_issuer_help_scope"), style = MaterialTheme.typography.bodySmall, text = "Esta alta no sustituye las validaciones del SAT ni corrige errores de contraseña, archivos o vigencia del CSD.")
                    }
                    Text(modifier = Modifier.padding(top = 8.dp), text = "Los XML timbrados y PDF se archivarán en el VPS de tu empresa cuando se habilite el timbrado. No se genera ningún CFDI al subir el CSD.")
                }
            }
        }
    }
}
