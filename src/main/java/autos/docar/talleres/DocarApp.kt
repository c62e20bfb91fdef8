/*
 * Chooses what the app shows from the auth view model's state. Without a session, a saveable local
 * screen value picks one of the public screens, and each of them except login gets a back action
 * to LOGIN. With a session, it shows the workshop panel, or registration under a session header
 * while registration is still required. State is collected with lifecycle awareness, so collection
 * pauses while the UI is stopped.
 */
package autos.docar.talleres

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.feature.auth.AuthViewModel
import autos.docar.talleres.ui.IdentityScreen
import autos.docar.talleres.ui.LoginScreen
import autos.docar.talleres.ui.RecoveryScreen
import autos.docar.talleres.ui.RegistrationScreen
import autos.docar.talleres.ui.SessionHeader
import autos.docar.talleres.ui.SupportScreen
import autos.docar.talleres.ui.WorkshopPanel
import autos.docar.talleres.ui.PublicScreen
import autos.docar.talleres.ui.theme.DocarTheme

/**
 * The root: the app's theme over what the auth state calls for.
 */
@Composable
fun DocarApp() {
    DocarTheme {
        val auth: AuthViewModel = viewModel()
        val state by auth.state.collectAsStateWithLifecycle()
        // rememberSaveable keeps the chosen public screen across configuration changes and process
        // recreation, starting at LOGIN.
        var screen by rememberSaveable { mutableStateOf(PublicScreen.LOGIN) }
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.safeDrawingPadding()) {
                val session = state.session
                if (session == null) {
                    // One lambda is shared by every screen but login, so each of them returns to
                    // LOGIN the same way.
                    val back = { screen = PublicScreen.LOGIN }
                    when (screen) {
                        // Only login moves forward; onOpen sets whichever screen it is given.
                        PublicScreen.LOGIN -> LoginScreen(state, auth, onOpen = { screen = it })
                        // With no session, registration gets null in place of one.
                        PublicScreen.REGISTRATION -> RegistrationScreen(null, back)
                        PublicScreen.IDENTITY -> IdentityScreen(state, auth, back)
                        PublicScreen.SUPPORT -> SupportScreen(state, auth, back)
                        PublicScreen.RECOVERY -> RecoveryScreen(state, auth, back)
                    }
                } else {
                    // A new session starts over at LOGIN once it ends, whichever screen signed it in.
                    LaunchedEffect(session) {
                        screen = PublicScreen.LOGIN
                        // The flag is read as it stood when the effect launched and is consumed
                        // only when set, so it does not carry over to a later sign-in.
                        if (state.identityAuthenticated) auth.consumeIdentityAuthenticated()
                    }
                    // A workshop whose registration is pending registers first; once it is in, the session is reloaded.
                    if (state.registrationRequired) {
                        Column {
                            // The header sits above registration, so logout stays reachable before
                            // registration is finished.
                            SessionHeader(session, auth::logout)
                            RegistrationScreen(session, auth::refresh)
                        }
                    } else {
                        // The screen was reset to LOGIN when this session began, so logging out
                        // lands on the login screen.
                        WorkshopPanel(session, auth::logout)
                    }
                }
            }
        }
    }
}
