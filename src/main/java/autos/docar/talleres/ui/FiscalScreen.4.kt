package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.feature.dashboard.FiscalUiState
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed

@Composable
fun FiscalContent(
    state: FiscalUiState,
    hasCer: Boolean,
    hasKey: Boolean,
    onRefresh: () -> Unit,
    onSave: (FiscalForm) -> Unit,
    onCer: () -> Unit,
    onKey: () -> Unit,
    onUpload: (String, Boolean) -> Unit,
    onCheck: () -> Unit,
    onProvider: () -> Unit = {},
    documentCard: @Composable (FiscalForm, (FiscalForm) -> Unit) -> Unit = { _, _ -> },
    requestMode: Boolean = false,
    onRequest: (FiscalForm, String) -> Unit = { _, _ -> },
    onBalance: () -> Unit = {},
) {
    val profile = state.profile
    // The form is rebuilt from the profile whenever the company or the state generation changes,
    // so unsaved edits are dropped on reload. A null profile yields an empty FiscalForm.
    val data = remember(profile?.companyId, state.generation) {
        mutableStateOf(profile?.let(FiscalForm::from) ?: FiscalForm())
    }
    val password = remember { mutableStateOf("") }
    val confirmed = remember { mutableStateOf(false) }
    val replace = remember { mutableStateOf(false) }
    val catalog = remember { mutableStateOf("") }
    val providerConfirm = remember { mutableStateOf(false) }
    val changeReason = remember { mutableStateOf("") }
    val changeConsent = remember { mutableStateOf(false) }
    // Editing starts open only when the profile is neither configured nor offering onboarding, and
    // a null profile counts as neither. It is re-evaluated only when the configured flag changes.
    val editing = remember(profile?.configured) {
        mutableStateOf(profile?.configured != true && profile?.onboardingAvailable != true)
    }
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    // Each new generation clears the password and the upload, replacement and provider
    // confirmations so they never carry over to the next operation. The catalog, change reason and
    // change consent are kept.
    androidx.compose.runtime.LaunchedEffect(state.generation) {
        setPassword(password, "")
        setConfirmed(confirmed, false)
        setReplacement(replace, false)
        setProviderConfirm(providerConfirm, false)
    }
    Text(
        if (requestMode) "Solicitar cambio de titular fiscal" else "Datos fiscales y CSD",
        color = docarBlue,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
    Text(
        if (requestMode) {
            "Docar revisará la constancia y el motivo. Tu RFC actual seguirá activo hasta que autoricen el cambio y tú lo confirmes."
        } else {
            "Se guardan únicamente en la empresa de tu taller. No cambian tus servicios ni presupuestos anteriores."
        },
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Any of the three requests disables refresh, but the progress bar tracks only the main one.
    val busy = state.busy || state.documentBusy || state.balanceBusy
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    state.error?.let {
        Text(
            it,
            color = docarRed,
            modifier = Modifier
                .padding(vertical = 8.dp)
                .testTag("fiscal_error"),
        )
    }
    state.message?.let {
        Text(it, color = docarGreen, modifier = Modifier.padding(vertical = 8.dp))
    }
    OutlinedButton(
        onRefresh, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = refreshButtonContent(),
    )
    // Until a profile loads, only the header, messages and refresh button are shown.
    val loadedProfile = profile ?: return
    if (!loadedProfile.uploadAvailable) {
        Text(
            "La carga segura no está disponible. No selecciones ni envíes certificados hasta que Docar la habilite.",
            color = docarAmber,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
    // Mutations need both an idle screen and secure upload, so a busy document or balance request
    // also locks editing.
    val mutationsEnabled = !busy && loadedProfile.uploadAvailable
    Card(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = taxDataCard(
            profile = loadedProfile,
            state = state,
            documentCard = documentCard,
            data = data,
            editing = editing,
            enabled = mutationsEnabled,
            keyboard = keyboard,
            requestMode = requestMode,
            onRequest = onRequest,
            onSave = onSave,
            catalog = catalog,
            changeReason = changeReason,
            changeConfirmed = changeConsent,
        ),
    )
    // Request mode shows only the tax data card, with no certificate, provider or balance actions.
    if (!requestMode) {
        // True only when the edited form matches the stored profile, so the certificate and
        // provider cards can tell whether unsaved edits exist.
        val savedForm = readForm(data) == FiscalForm.from(loadedProfile)
        Card(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = certificatesCard(loadedProfile, savedForm, mutationsEnabled, onCer, onKey, focus, keyboard, hasCer, hasKey, onUpload, onCheck, password, confirmed, replace, state),
        )
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = providerCard(loadedProfile, mutationsEnabled, savedForm, focus, keyboard, providerConfirm, state),
        )
        // Balance refresh depends only on idleness, not on upload availability.
        FiscalBalanceCard(
            loadedProfile.timbres,
            state.balanceBusy,
            state.balanceError,
            !busy,
            onBalance,
        )
        if (readProviderConfirm(providerConfirm)) {
            AlertDialog(
                onDismissRequest = { setProviderConfirm(providerConfirm, false) },
                title = providerDialogTitle(),
                text = { providerDialogText(loadedProfile) },
                confirmButton = providerConfirmButton(onProvider, mutationsEnabled, providerConfirm),
                dismissButton = providerDismissButton(providerConfirm),
            )
        }
    }
    // A non-empty catalog value opens this dialog, and clearing it closes the dialog.
    if (readCatalog(catalog).isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { setCatalog(catalog, "") },
            title = catalogDialogTitle(catalog),
            text = { catalogDialogText(loadedProfile, data, catalog) },
            confirmButton = catalogConfirmButton(catalog),
        )
    }
}
