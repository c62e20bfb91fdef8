package autos.docar.talleres

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.feature.auth.AuthViewModel
import autos.docar.talleres.ui.LoginScreen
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
        var screen by rememberSaveable { mutableStateOf(PublicScreen.LOGIN) }
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.safeDrawingPadding()) {
                if (state.session == null) LoginScreen(state, auth, onOpen = { screen = it })
            }
        }
    }
}
