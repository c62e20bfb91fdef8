/*
 * Draws the signed-out screens (sign-in, account creation, password reset and phone-access
 * recovery) inside one shared frame, plus the header shown once signed in. Each screen reads an
 * AuthUiState and turns every user action into an AuthViewModel call, while moving between screens
 * goes through the onOpen and onBack callbacks. Which step a screen shows depends on a challenge
 * field in the state: null shows the request form, and a set value shows the code step. Google
 * sign-in takes two steps. The button calls prepareGoogle, and once the state holds
 * googleChallenge, GoogleSignIn asks for an ID token and reports back through completeGoogle or
 * cancelGoogle.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import autos.docar.talleres.core.network.MeData
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import autos.docar.talleres.feature.auth.AuthUiState
import autos.docar.talleres.feature.auth.AuthViewModel
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed

/**
 * The frame every signed-out screen shares: title, server status, the message banner and progress.
 */
@Composable
private fun PublicFrame(title: String, state: AuthUiState, viewModel: AuthViewModel, content: @Composable () -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content, and long forms
    // with the error card stay reachable on short screens.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Docar Talleres", style = MaterialTheme.typography.headlineMedium)
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The status line depends only on state.serverAvailable: true gives a green "Servidor
        // disponible" and false gives a red "Servidor no disponible".
        Text(
            if (state.serverAvailable) "Servidor disponible" else "Servidor no disponible",
            color = if (state.serverAvailable) docarGreen else docarRed,
        )
        // The bar shows while state.isLoading is true. The same flag disables each screen's main
        // buttons, so the primary action cannot be pressed again while a request runs.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error card appears only when state.error is non-null. When state.requestId is also
        // set, it is shown beneath the message as "Folio".
        state.error?.let { error ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                    state.requestId?.let { Text("Folio: $it", style = MaterialTheme.typography.bodySmall) }
                    TextButton(onClick = ClearAuthMessage(viewModel)) { Text("Cerrar") }
                }
            }
        }
        // Screen-specific content is placed after the banner and progress bar, so those always
        // appear above the form.
        content()
    }
}

/**
 * The options in state decide which sign-in ways appear. For example, null authOptions show the
 * password form and the recovery and registration links, but no Google button and no email-code
 * link.
 */
@Composable
internal fun LoginScreen(state: AuthUiState, viewModel: AuthViewModel, onOpen: (PublicScreen) -> Unit) {
    // Typed values are held with rememberSaveable, so they survive configuration changes such as
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    PublicFrame("Iniciar sesión", state, viewModel) {
        // Without options (the call failed) password sign-in is still offered.
        if (state.authOptions?.passwordLoginEnabled != false) {
            Field("Correo electrónico", email, { email = it }, KeyboardType.Email)
            Field("Contraseña", password, { password = it }, KeyboardType.Password)
            // The email and password go to the view model exactly as typed. Nothing is trimmed or
            // checked here.
            Button(onClick = { viewModel.login(email, password) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Ingresar")
            }
            // This link opens the code-based reset (SUPPORT). It is hidden together with the
            // password fields when password login is disabled.
            TextButton(onClick = { onOpen(PublicScreen.SUPPORT) }) { Text("Olvidé mi contraseña") }
        }
        // Google appears only when options exist and googleEnabled is true. The button only asks
        // the view model to prepare. The account prompt itself starts from GoogleSignIn once a
        // challenge is in state.
        state.authOptions?.takeIf { it.googleEnabled }?.let { options ->
            OutlinedButton(onClick = viewModel::prepareGoogle, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Ingresar con Google")
            }
            // GoogleSignIn is composed whenever the button is, but it launches nothing until
            // state.googleChallenge is set.
            GoogleSignIn(options.googleClientId, state, viewModel)
        }
        // Unlike password login, the email-code link requires options to be present and
        // emailCodeEnabled to be exactly true.
        if (state.authOptions?.emailCodeEnabled == true) {
            TextButton(onClick = { onOpen(PublicScreen.IDENTITY) }) { Text("Crear cuenta con código por correo") }
        }
        // The recovery and registration links show whatever the options say, even when they are
        // null.
        TextButton(onClick = { onOpen(PublicScreen.RECOVERY) }) { Text("Recuperar acceso del celular") }
        TextButton(onClick = { onOpen(PublicScreen.REGISTRATION) }) { Text("Registrar mi taller") }
    }
}

/**
 * With the server's challenge in hand, asks Google's sign-in (Credential Manager) for an ID token
 * bound to the challenge's nonce, and hands it to the view model.
 */
@Composable
private fun GoogleSignIn(clientId: String, state: AuthUiState, viewModel: AuthViewModel) {
    // Credential Manager uses this context to show its account chooser.
    val context = LocalContext.current
    // With no challenge, the function returns before any effect is launched.
    val challenge = state.googleChallenge ?: return
    // Because the effect is keyed on the challenge, the request runs once per challenge. It is
    // cancelled and restarted when a different challenge arrives, and cancelled when this
    // composable leaves composition.
    LaunchedEffect(challenge) {
        // The challenge's nonce is placed in the requested ID token. Turning off
        // authorized-account filtering lists every Google account on the device, not only those
        // already used with this app.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setNonce(challenge.nonce)
            .setFilterByAuthorizedAccounts(false)
            .build()
        try {
            val result = CredentialManager.create(context).getCredential(context, GetCredentialRequest(listOf(option)))
            // Only the ID token string is handed to the view model.
            viewModel.completeGoogle(GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
        } catch (e: GetCredentialException) {
            // A cancellation by the user passes null instead of a message. Any other credential
            // failure passes a generic error text.
            viewModel.cancelGoogle(if (e is GetCredentialCancellationException) null else "No fue posible ingresar con Google.")
        } catch (e: GoogleIdTokenParsingException) {
            // This is raised when the returned credential data cannot be parsed as a Google ID
            // token.
            viewModel.cancelGoogle("Google no devolvió una cuenta válida.")
        }
    }
}

/**
 * The keyboard type also decides masking: Password hides the text with dots, and every other type
 * shows it plain.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A code step: shows where the code went, takes it, and lets the user start over.
 */
@Composable
private fun CodeStep(
    sentTo: String,
    state: AuthUiState,
    action: String,
    onVerify: (String) -> Unit,
    onRestart: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // The typed code belongs to this step alone and is kept across rotation.
    var code by rememberSaveable { mutableStateOf("") }
    Text(sentTo)
    // KeyboardType.Number only chooses the on-screen keyboard. The field takes whatever text is
    // entered.
    Field("Código de 6 dígitos", code, { code = it }, KeyboardType.Number)
    // The extra content sits between the code field and the button. SupportScreen uses this slot
    // for its new-password field.
    extra()
    Button(onClick = { onVerify(code) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) { Text(action) }
    TextButton(onClick = onRestart) { Text("Empezar de nuevo") }
}

/**
 * Account creation takes two steps. While emailChallenge is null, the user enters name, email and
 * password and requests a code. Once the view model sets emailChallenge, the code step replaces
 * the form and names the masked address.
 */
@Composable
internal fun IdentityScreen(state: AuthUiState, viewModel: AuthViewModel, onBack: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    PublicFrame("Crear cuenta", state, viewModel) {
        val challenge = state.emailChallenge
        if (challenge == null) {
            Field("Nombre", name, { name = it })
            Field("Correo electrónico", email, { email = it }, KeyboardType.Email)
            Field("Contraseña", password, { password = it }, KeyboardType.Password)
            // The password is sent together with the code request. The later verify call receives
            // only the code.
            Button(onClick = { viewModel.requestEmailCode(name, email, password) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Enviar código")
            }
        } else {
            // Starting over goes through restartEmailRegistration. The name, email and password
            // held above are not cleared, so they reappear when the form returns.
            CodeStep("Enviamos un código a ${challenge.maskedEmail}.", state, "Verificar y crear cuenta", viewModel::verifyEmailCode, viewModel::restartEmailRegistration)
        }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}

/**
 * The email asks for a reset code. The code step then also collects the new password, and both go
 * out together when the user verifies.
 */
@Composable
internal fun SupportScreen(state: AuthUiState, viewModel: AuthViewModel, onBack: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    PublicFrame("Restablecer contraseña", state, viewModel) {
        val challenge = state.supportChallenge
        if (challenge == null) {
            Field("Correo de tu cuenta", email, { email = it }, KeyboardType.Email)
            Button(onClick = { viewModel.requestSupportCode(email) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Enviar código")
            }
        } else {
            // The lambda reads password when the button is pressed, so verifySupportCode gets the
            // value typed at that moment.
            CodeStep(
                "Si la cuenta existe, enviamos un código a ${challenge.maskedEmail}.",
                state,
                "Cambiar contraseña",
                { viewModel.verifySupportCode(it, password) },
                viewModel::restartSupportRecovery,
            ) { Field("Nueva contraseña", password, { password = it }, KeyboardType.Password) }
        }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}

/**
 * Asks for phone-access recovery with email, RFC, registered phone and reason. The code step
 * replaces the form once recoveryChallenge is set.
 */
@Composable
internal fun RecoveryScreen(state: AuthUiState, viewModel: AuthViewModel, onBack: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var vat by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    PublicFrame("Recuperar acceso del celular", state, viewModel) {
        // When the state holds a submission message, it shows in green above either step.
        state.recoverySubmitted?.let { Text(it, color = docarGreen) }
        // Only whether the challenge exists matters here; nothing from it is displayed.
        if (state.recoveryChallenge == null) {
            Field("Correo de la cuenta", email, { email = it }, KeyboardType.Email)
            Field("RFC del taller", vat, { vat = it })
            Field("Teléfono registrado", phone, { phone = it }, KeyboardType.Phone)
            Field("Motivo", reason, { reason = it })
            Button(onClick = { viewModel.requestAccessRecovery(email, vat, phone, reason) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Enviar código")
            }
        } else {
            CodeStep("Enviamos un código a tu correo.", state, "Verificar", viewModel::verifyAccessRecovery, viewModel::restartAccessRecovery)
        }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}

/**
 * Who is signed in, with the way out.
 */
@Composable
internal fun SessionHeader(session: MeData, onLogout: () -> Unit) {
    // The name column takes all remaining width, which pushes the logout button to the end of the
    // row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(session.user.name, style = MaterialTheme.typography.titleMedium)
            // A blank company name falls back to the user's email, so "" or "  " shows the email
            // instead.
            Text(session.user.companyName.ifBlank { session.user.email }, style = MaterialTheme.typography.bodySmall)
        }
        // The button only calls onLogout; ending the session is left to the caller.
        TextButton(onClick = onLogout) { Text("Cerrar sesión") }
    }
}
