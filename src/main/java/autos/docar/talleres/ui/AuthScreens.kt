package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import autos.docar.talleres.feature.auth.AuthUiState
import autos.docar.talleres.feature.auth.AuthViewModel
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed

/**
 * The frame every signed-out screen shares: title, server status, the message banner and progress.
 */
@Composable
private fun PublicFrame(title: String, state: AuthUiState, viewModel: AuthViewModel, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Docar Talleres", style = MaterialTheme.typography.headlineMedium)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            if (state.serverAvailable) "Servidor disponible" else "Servidor no disponible",
            color = if (state.serverAvailable) docarGreen else docarRed,
        )
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { error ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                    state.requestId?.let { Text("Folio: $it", style = MaterialTheme.typography.bodySmall) }
                    TextButton(onClick = ClearAuthMessage(viewModel)) { Text("Cerrar") }
                }
            }
        }
        content()
    }
}

@Composable
internal fun LoginScreen(state: AuthUiState, viewModel: AuthViewModel, onOpen: (PublicScreen) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    PublicFrame("Iniciar sesión", state, viewModel) {
        // Without options (the call failed) password sign-in is still offered.
        if (state.authOptions?.passwordLoginEnabled != false) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Correo electrónico") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { viewModel.login(email, password) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Ingresar")
            }
        }
    }
}
