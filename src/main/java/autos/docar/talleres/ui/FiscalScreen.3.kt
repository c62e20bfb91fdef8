package autos.docar.talleres.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import autos.docar.talleres.feature.dashboard.FiscalEvent
import autos.docar.talleres.feature.dashboard.FiscalViewModel

@Composable
fun FiscalPane(
    vm: FiscalViewModel,
    onSessionExpired: () -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm so collection restarts for a new view model. Only AuthError is acted on here,
    // and other events are ignored.
    androidx.compose.runtime.LaunchedEffect(vm) {
        vm.events.collect { event ->
            if (event is FiscalEvent.AuthError) onSessionExpired()
        }
    }
    var cer by remember { mutableStateOf<Uri?>(null) }
    var key by remember { mutableStateOf<Uri?>(null) }
    var requestingIssuer by remember { mutableStateOf(false) }
    // A cancelled picker returns null, which drops any file picked earlier.
    val cerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> cer = uri }
    val keyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> key = uri }
    val profile = state.profile
    // The dialog needs a loaded profile to copy from. If the flag is set while the profile is
    // still null, the main pane shows, and the dialog appears as soon as a profile arrives.
    if (requestingIssuer && profile != null) {
        Dialog(
            onDismissRequest = { requestingIssuer = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .systemBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // Closing is blocked while either operation is in progress.
                    TextButton(
                        onClick = { requestingIssuer = false },
                        enabled = !state.busy && !state.documentBusy
                    ) { Text("Cerrar") }
                    // Blank issuer profile shown while requesting a new fiscal issuer
                    val candidate = profile.copy(
                        isSyntheticProfile = false,
                        rfc = "",
                        legalName = "",
                        taxRegime = "",
                        postalCode = "",
                        email = "",
                        phone = "",
                        address = "",
                        nextFolio = 0L,
                        certificateNumber = "",
                        certificateExpiresAt = "",
                        invoiceSeries = "A",
                        creditNoteSeries = "B",
                        issuerRequestId = "",
                        issuerRequestedAt = null
                    )
                    // Busy flags are forced false and save, clear, delete, pick and open are
                    // no-ops, so the candidate form can only refresh, handle tax documents and
                    // send settings. It reports a secret as present without any files picked.
                    FiscalContent(
                        state = state.copy(profile = candidate),
                        busy = false,
                        documentBusy = false,
                        onRefresh = vm::refresh,
                        onSave = {},
                        onClear = {},
                        onDelete = {},
                        onPick = { _, _ -> },
                        onOpen = {},
                        content = { form, onApply ->
                            WorkshopTaxDocumentCard(
                                form,
                                candidate,
                                !state.busy,
                                vm::createTaxDocument,
                                vm::downloadTaxDocument,
                                onApply,
                                vm::openDocument
                            )
                        },
                        hasSecret = true,
                        onUpload = vm::updateSetting
                    )
                }
            }
        }
        // Returning here keeps the main pane from composing behind the full-screen dialog, so only
        // one copy of the fiscal form is active at a time.
        return
    }
    FiscalContent(
        state = state,
        busy = state.busy,
        documentBusy = state.documentBusy,
        onRefresh = vm::refresh,
        onSave = vm::save,
        onClear = {
            cer = null
            key = null
        },
        onDelete = vm::delete,
        onPick = { mimeType, isKey ->
            if (isKey) keyLauncher.launch(arrayOf(mimeType)) else cerLauncher.launch(arrayOf(mimeType))
        },
        onOpen = { requestingIssuer = true },
        content = { form, onApply ->
            val current = state.profile
            if (current != null) {
                // The card is left out until a profile has loaded.
                WorkshopTaxDocumentCard(
                    form,
                    current,
                    !state.busy,
                    vm::createTaxDocument,
                    vm::downloadTaxDocument,
                    onApply,
                    vm::openDocument
                )
            }
        },
        hasSecret = cer != null && key != null,
        onUpload = { password, replace ->
            val c = cer
            val k = key
            if (c != null && k != null) {
                // Upload runs only when both files are chosen. Both selections are cleared
                // afterwards either way, so a retry needs a fresh pick of each.
                vm.upload(c, k, password, replace)
            }
            cer = null
            key = null
        }
    )
}
