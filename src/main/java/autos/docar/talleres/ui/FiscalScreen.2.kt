package autos.docar.talleres.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.feature.dashboard.FiscalViewModel

// Connects the fiscal screen to its view model: certificate and key file pickers, the effects
// that reload and reset state, the issuer change card and the issuer request dialog.
@Composable
fun FiscalPane(vm: FiscalViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    var cer by remember { mutableStateOf<Uri?>(null) }
    var key by remember { mutableStateOf<Uri?>(null) }
    var requestingIssuer by remember { mutableStateOf(false) }
    val cerPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { cer = it }
    val keyPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { key = it }
    // The Unit key runs the load once when the pane enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // A new state generation discards the picked certificate and key files.
    LaunchedEffect(state.generation) {
        cer = null
        key = null
    }
    // Keyed on the transition id, so this reruns only when a different transition appears; a
    // pending one means the request went through and the dialog closes.
    LaunchedEffect(state.profile?.transition?.id) {
        if (state.profile?.transition?.state == "pending") requestingIssuer = false
    }
    // The card is shown only once the profile is configured and a transition is available.
    state.profile?.takeIf { it.transitionAvailable && it.configured }?.let { profile ->
        IssuerChangeCard(
            profile = profile, busy = state.busy || state.documentBusy,
            onRequest = { requestingIssuer = true }, onAction = vm::issuerAction,
        )
    }
    if (requestingIssuer) {
        // Back and outside dismissal are ignored while either busy flag is set, but onClose always
        // closes. Without a profile the dialog is not shown even when requested.
        state.profile?.let { profile ->
            Dialog(onDismissRequest = { if (!state.busy && !state.documentBusy) requestingIssuer = false }, properties = DialogProperties(
                usePlatformDefaultWidth = false,
            )) {
                Surface(Modifier.fillMaxSize()) {
                    IssuerRequestScreen(
                        state = state, profile = profile, onBack = { if (!state.busy && !state.documentBusy) requestingIssuer = false },
                        onClose = { requestingIssuer = false }, onSubmit = vm::requestIssuer,
                        onDocument = vm::downloadTransitionDocument, onForm = vm::transitionDocumentForm,
                    )
                }
            }
        }
    }
    FiscalContent(
        state, cer != null, key != null, vm::load, vm::save,
        { cerPicker.launch(arrayOf("*/*")) }, { keyPicker.launch(arrayOf("*/*")) },
        { password, flag -> vm.document(cer, key, password, flag) },
        vm::check, vm::provider, formContent = { form, save -> FiscalFormFields(vm, state, form, save) }, refresh = vm::refreshBalance,
    )
}
