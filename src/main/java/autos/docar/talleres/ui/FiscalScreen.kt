/*
 * Builds the fiscal section of a workshop profile in Compose. A tab row places it next to the
 * general section. FiscalPane collects FiscalViewModel's state and passes it to FiscalContent,
 * which stacks the tax-data card, the CSD upload card, the provider validation card and the stamp
 * balance card. The form being edited lives in one state cell owned by FiscalContent and passed
 * down, so later cards compare it with a form rebuilt from the profile and block actions while
 * edits are unsaved. A generation counter in the view model state resets the form, password and
 * consent cells whenever it changes. An issuer change opens a full-screen dialog that reuses the
 * same content in request mode over a blanked profile, and the constancia card runs its import,
 * upload and preview coroutines while reporting its busy flag back to the view model.
 */
package autos.docar.talleres.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.core.network.FiscalStampBalance
import autos.docar.talleres.core.network.FiscalTaxUpload
import autos.docar.talleres.core.network.FiscalTransition
import autos.docar.talleres.feature.dashboard.FiscalEvent
import autos.docar.talleres.feature.dashboard.FiscalUiState
import autos.docar.talleres.feature.dashboard.FiscalViewModel
import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion
import autos.docar.talleres.ui.theme.DocarAmber
import autos.docar.talleres.ui.theme.DocarGreen
import autos.docar.talleres.ui.theme.DocarRed
import autos.docar.talleres.ui.theme.DocarTypography
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarRed
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

// Tab row switching between the general and fiscal sections of the workshop profile.
@Composable
fun WorkshopProfileTabs(
    general: @Composable () -> Unit,
    fiscal: @Composable () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes. Index 0 is General and 1
    // is Fiscal, matching the order of the two Tab calls below.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    TabRow(
        selectedTabIndex = selectedTab,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
    ) {
        Tab(
            selected = selectedTab == 0,
            onClick = { selectedTab = 0 },
            text = { Text("General") },
            icon = { Icon(AppIcons.Workshop, null, modifier = iconSize) },
            modifier = Modifier.testTag("profile_general_tab"),
        )
        Tab(
            selected = selectedTab == 1,
            onClick = { selectedTab = 1 },
            text = { Text("Fiscal") },
            icon = { Icon(AppIcons.Assignment, null, modifier = iconSize) },
            modifier = Modifier.testTag("profile_fiscal_tab"),
        )
    }
    // Only the selected section is composed. Switching tabs drops the other section's non-saveable
    // remembered state, so it is rebuilt when the user switches back.
    if (selectedTab == 0) general() else fiscal()
}

// Connects the fiscal screen to its view model: certificate and key file pickers, the effects
// that reload and reset state, the issuer change card and the issuer request dialog.
@Composable
fun FiscalPane(vm: FiscalViewModel = viewModel()) {
    // collectAsState recomposes the pane on every new FiscalUiState, so all derived flags below
    // are read fresh on each emission.
    val state by vm.state.collectAsState()
    // Plain remember, so the picked certificate and key URIs do not survive activity recreation;
    // both are also cleared by the generation effect below.
    var cer by remember { mutableStateOf<Uri?>(null) }
    var key by remember { mutableStateOf<Uri?>(null) }
    var requestingIssuer by remember { mutableStateOf(false) }
    // OpenDocument hands back null when the user cancels the picker, so cancelling a second pick
    // clears a file picked earlier.
    val cerPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { cer = it }
    val keyPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { key = it }
    // Keyed on Unit, so the initial load runs once when the pane enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // A new state generation discards the picked certificate and key files.
    LaunchedEffect(state.generation) {
        cer = null
        key = null
    }
    // Keyed on the transition id, so this reruns only when a different transition appears; one
    // under review means the request went through and the dialog closes.
    LaunchedEffect(state.profile?.transition?.id) {
        // A null transition state is not in the list, so the dialog stays open until the id
        // changes to a transition in either of the two listed states.
        if (state.profile?.transition?.state in listOf("requested", "blocked")) requestingIssuer = false
    }
    // The workshop's constancia, read, uploaded and previewed through the view model, whose
    // document flag keeps other operations out meanwhile.
    val documentCard: @Composable (FiscalForm, (FiscalForm) -> Unit) -> Unit = { form, save ->
        state.profile?.let { WorkshopTaxDocumentCard(form, it, !state.busy, vm::uploadTaxDocument, vm::downloadTaxDocument, save, vm::documentBusy) }
    }
    val profile = state.profile
    // While the request dialog is up, this branch returns at its end, so neither the issuer card
    // nor the regular fiscal content is composed underneath it.
    if (requestingIssuer && profile != null) {
        // Back and outside dismissal are ignored while either busy flag is set.
        Dialog(onDismissRequest = { if (!state.busy && !state.documentBusy) requestingIssuer = false }, properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )) {
            // With usePlatformDefaultWidth off and a fillMaxSize surface, the dialog covers the
            // whole window instead of using the platform's default dialog width.
            Surface(Modifier.fillMaxSize()) {
                IssuerRequestScreen(
                    state = state, profile = profile, onRefresh = vm::load,
                    onClose = { requestingIssuer = false }, onSubmit = vm::requestIssuer, documentCard = documentCard,
                )
            }
        }
        // Returning here removes FiscalContent from composition, so its remembered form, password
        // and consent cells are discarded and rebuilt from the profile when the dialog closes.
        return
    }
    // Both flags must be true; an unconfigured profile or one without transitionAvailable shows no
    // issuer card at all.
    state.profile?.takeIf { it.transitionAvailable && it.configured }?.let { configured ->
        Column {
            // Five arguments with a transition second and a ColumnScope receiver from the Column,
            // so this call resolves to the private ColumnScope overload rather than the public
            // four-argument card.
            IssuerChangeCard(
                configured, configured.transition, state.busy || state.documentBusy,
                { requestingIssuer = true }, vm::issuerAction,
            )
        }
    }
    FiscalContent(
        state, cer != null, key != null, vm::load, vm::save,
        { cerPicker.launch(arrayOf("*/*")) }, { keyPicker.launch(arrayOf("*/*")) },
        { password, flag ->
            val c = cer
            // The delegated vars are copied into locals because Kotlin cannot smart-cast delegated
            // properties to non-null for the call below.
            val k = key
            // Upload runs only when both files are chosen; they stay picked after a refusal, so a
            // retry needs only the password again.
            if (c != null && k != null) vm.upload(c, k, password, flag)
        },
        vm::check, vm::provider, documentCard = documentCard, onBalance = vm::refreshBalance,
    )
}

/**
 * Wraps the pane with session handling: FiscalEvent.AuthError triggers onSessionExpired, every
 * other event is ignored, and the screen itself comes from the single-argument FiscalPane.
 */
@Composable
fun FiscalPane(
    vm: FiscalViewModel,
    onSessionExpired: () -> Unit
) {
    // Keyed on the view model, so collection restarts if a different instance is passed and is
    // cancelled when this composable leaves composition.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            if (event is FiscalEvent.AuthError) onSessionExpired()
        }
    }
    FiscalPane(vm)
}

/**
 * The issuer change request, full screen: the tax-data form in request mode over a blank copy of
 * the profile, so the new issuer's data is typed afresh. Closing is blocked while either operation
 * is in progress.
 */
@Composable
fun IssuerRequestScreen(
    state: FiscalUiState,
    profile: FiscalProfile,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
    onSubmit: (FiscalForm, String) -> Unit,
    documentCard: @Composable (FiscalForm, (FiscalForm) -> Unit) -> Unit,
) {
    // systemBarsPadding keeps the content out from under the system bars inside the full-screen
    // dialog, and verticalScroll lets the long form scroll.
    Column(
        Modifier
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Uses the same two busy flags as the dialog's dismiss handler in FiscalPane, so the close
        // button and back press agree.
        TextButton(
            onClick = onClose,
            enabled = !state.busy && !state.documentBusy
        ) { Text("Cerrar") }
        // Blank issuer profile shown while requesting a new fiscal issuer. It counts as not
        // configured, so the new RFC can be typed.
        val candidate = profile.copy(
            configured = false,
            rfc = "",
            legalName = "",
            regime = "",
            zip = "",
            email = "",
            phone = "",
            street = "",
            street2 = "",
            city = "",
            stateId = 0L,
            serial = "",
            expiresAt = "",
            invoiceSeries = "A",
            paymentSeries = "B",
        )
        // Request mode shows only the tax data card, so the certificate callbacks are no-ops.
        FiscalContent(
            state = state.copy(profile = candidate),
            hasCer = false,
            hasKey = false,
            onRefresh = onRefresh,
            onSave = {},
            onCer = {},
            onKey = {},
            onUpload = { _, _ -> },
            onCheck = {},
            documentCard = documentCard,
            requestMode = true,
            onRequest = onSubmit,
        )
    }
}

/**
 * The workshop's constancia: read on this phone by OCR, reviewed, then uploaded and applied to
 * the form once the server confirms the file; the stored one is downloaded for preview. The busy
 * flag also reaches onBusyChange, and is released if the card leaves mid-operation.
 */
@Composable
fun WorkshopTaxDocumentCard(
    form: FiscalForm,
    profile: FiscalProfile,
    enabled: Boolean,
    onUpload: suspend (String, LocalCustomerTaxPdf, WorkshopTaxSuggestion) -> FiscalTaxUpload,
    onDownload: suspend () -> File,
    onApply: (FiscalForm) -> Unit,
    onBusyChange: (Boolean) -> Unit,
) {
    // The context is handed to the import helper, which needs it to read the picked document.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the card leaves composition, so an
    // import, upload or preview can be cut short mid-flight.
    val scope = rememberCoroutineScope()
    // The launched coroutines read these when they run, so they use the latest form and callbacks.
    val formCurrent = rememberUpdatedState(form)
    val applyCurrent = rememberUpdatedState(onApply)
    val busyCurrent = rememberUpdatedState(onBusyChange)
    // These cells are passed as MutableState to the import, upload and preview helpers, which
    // write them from their coroutines. The UI below mostly reads them, and busy gates every
    // button.
    val busy = remember { mutableStateOf(false) }
    // An empty status makes the progress line fall back to the default "Preparando PDF…" text.
    val status = remember { mutableStateOf("") }
    // Null means no error; a non-null message shows under the card and again inside the review
    // dialog.
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null review opens the review dialog; setting it back to null closes it.
    val review = remember { mutableStateOf<WorkshopTaxReview?>(null) }
    // Each finished import makes a new id; a retried upload of the same review reuses it.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Holds the staged file's name for the pending line; null shows the generic "PDF cargado"
    // instead.
    val staged = remember { mutableStateOf<String?>(null) }
    // Holds the file and display name to preview; non-null opens the private PDF preview, and
    // closing it sets the cell back to null.
    val preview = remember { mutableStateOf<Pair<File, String>?>(null) }
    // DisposableEffect(Unit) keeps the returned object for the card's lifetime and disposes it
    // when the card leaves composition; the updated-state holder gives it the latest busy
    // callback.
    DisposableEffect(Unit) { WorkshopTaxBusyDisposable(busyCurrent) }
    // The picker passes "application/pdf" as its filter. A null result from a cancelled pick
    // launches nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { document ->
        if (document != null) scope.launch {
            // Every piece of state the import writes is passed in, including requestId, so the
            // helper owns the whole sequence of status, error, review and id updates.
            importWorkshopTaxDocument(context, document, profile, busy, busyCurrent, error, status, review, requestId)
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Constancia de situación fiscal (PDF)", color = docarBlue, fontWeight = FontWeight.Bold)
        // Disabled while this card is busy or when the caller passes enabled false, so a second
        // pick cannot start during an import or upload.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("application/pdf")) },
            modifier = Modifier.fillMaxWidth().testTag("fiscal_tax_choose"),
            enabled = enabled && !busy.value,
        ) {
            Icon(Icons.Default.UploadFile, null)
            // The label switches to "new" as soon as either a stored document or a staged token
            // exists.
            Text(if (profile.taxDocument == null && form.taxDocumentToken == null) " Cargar constancia" else " Cargar nueva constancia")
        }
        // A constancia staged in the form goes first; the stored one stays until the form is saved.
        if (form.taxDocumentToken != null) {
            Text(
                "${staged.value ?: "PDF cargado"} · pendiente de guardar",
                modifier = Modifier.testTag("fiscal_tax_staged"),
                color = docarGreen,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The stored document's name and preview button appear only when nothing is staged,
            // because the staged file replaces it once the form is saved.
            profile.taxDocument?.let { document ->
                Text(document.filename, style = MaterialTheme.typography.bodySmall)
                // Only busy disables this button, so a stored constancia can be previewed even
                // when the card's enabled flag is false.
                TextButton(
                    onClick = { scope.launch { loadTaxPreview(onDownload, profile, busy, busyCurrent, error, preview) } },
                    modifier = Modifier.testTag("fiscal_tax_open"),
                    enabled = !busy.value,
                ) { Text("Ver constancia guardada") }
            }
        }
        // The progress line follows this card's own busy cell, not the view model's busy flags.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(status.value.ifBlank { "Preparando PDF…" }, style = MaterialTheme.typography.bodySmall)
        }
        // The same error cell is shown again inside the review dialog, so a failure during upload
        // stays visible while the dialog covers the card.
        error.value?.let { Text(it, modifier = Modifier.testTag("fiscal_tax_error"), color = docarRed) }
    }
    // Dismissing by back or outside tap is ignored while busy, so an upload in progress keeps the
    // dialog open until it finishes.
    review.value?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) review.value = null },
            title = { Text("Datos detectados de la constancia") },
            text = {
                Column(
                    Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(current.pdf.filename, fontWeight = FontWeight.Bold)
                    // When the suggestion is not recognized, the helper's notice is shown, or a
                    // fallback text if it is blank, and the confirm button changes to attaching
                    // without autofill.
                    if (!current.suggestion.recognized) {
                        Text(
                            current.notice.ifBlank { "No se identificaron los campos de una constancia. Puedes adjuntarla y escribir los datos." },
                            color = docarAmber,
                        )
                    }
                    // Each blank value shows a "not detected" placeholder instead of an empty
                    // line.
                    Text("RFC: ${current.suggestion.rfc.ifBlank { "no detectado" }}", modifier = Modifier.testTag("fiscal_tax_review_rfc"))
                    Text("Razón social: ${current.suggestion.legalName.ifBlank { "no detectada" }}")
                    Text("Código postal: ${current.suggestion.zip.ifBlank { "no detectado" }}")
                    // joinToString uses ", " as the separator by default, so an empty regime list
                    // becomes an empty string and falls through to the placeholder.
                    Text("Regímenes: ${current.suggestion.regimes.joinToString().ifBlank { "no detectados" }}")
                    // Previews the local file from the review, not the server copy, so the user
                    // can check the PDF before it is uploaded.
                    TextButton(
                        onClick = { preview.value = current.pdf.file to current.pdf.filename },
                        enabled = !busy.value,
                    ) { Text("Vista previa del PDF") }
                    // Repeated here because the dialog covers the card's own error text.
                    error.value?.let { Text(it, color = docarRed) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Runs in the card's scope, so leaving the card cancels the upload.
                            // The confirm button is disabled through busy while the upload runs.
                            confirmTaxUpload(onUpload, current, profile, busy, busyCurrent, error, status, requestId, formCurrent, applyCurrent, staged, review)
                        }
                    },
                    modifier = Modifier.testTag("fiscal_tax_apply"),
                    enabled = enabled && !busy.value,
                ) { Text(if (current.suggestion.recognized) "Aplicar datos y adjuntar" else "Adjuntar sin autocompletar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        review.value = null
                        error.value = null
                    },
                    enabled = !busy.value,
                ) { Text("Cancelar") }
            },
        )
    }
    // Declared after the review dialog, so the preview opens on top of it.
    preview.value?.let { (file, filename) ->
        PrivatePdfPreview(file = file, filename = filename, onClose = { preview.value = null }, title = "Constancia fiscal", allowShare = false)
    }
}

/**
 * Lays out the fiscal pane as one column: title and intro, progress, error and message lines, and
 * a refresh button. Then, once a profile is loaded, come the data card and, outside request mode,
 * the CSD, provider and balance cards plus the provider confirmation dialog. With no profile it
 * stops after the refresh button.
 */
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
    // Keyed on company id and generation, so a new profile instance for the same company keeps
    // unsaved edits; a company switch or a new generation rebuilds the form. A null profile starts
    // from an empty FiscalForm().
    val data = remember(profile?.companyId, state.generation) {
        mutableStateOf(profile?.let(FiscalForm::from) ?: FiscalForm())
    }
    // The password, consent and renewal cells are owned here and handed to FiscalCardContent, so
    // the generation effect below can clear them.
    val password = remember { mutableStateOf("") }
    val confirmed = remember { mutableStateOf(false) }
    val replace = remember { mutableStateOf(false) }
    // A non-empty value opens the catalog dialog at the end of this function. "regime" lists
    // regimes; any other non-empty value lists states.
    val catalog = remember { mutableStateOf("") }
    // True while the provider confirmation dialog is shown; only the provider card's button sets
    // it, and both dialog buttons clear it.
    val providerConfirm = remember { mutableStateOf(false) }
    val changeReason = remember { mutableStateOf("") }
    val changeConsent = remember { mutableStateOf(false) }
    val editing = remember(profile?.configured) {
        mutableStateOf(profile?.configured != true && profile?.onboardingAvailable != true)
    }
    // The keyboard controller and focus manager are passed into the cards so their buttons can
    // close the keyboard before acting.
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    // Clears secrets and confirmations whenever the generation changes; the form itself is reset
    // by the remember key above instead.
    androidx.compose.runtime.LaunchedEffect(state.generation) {
        writePassword(password, "")
        writeConfirmed(confirmed, false)
        writeReplacement(replace, false)
        writeProviderConfirm(providerConfirm, false)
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
    // Any of the three operations blocks the refresh button and every mutation, but the top
    // progress bar only shows for the main busy flag.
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
        Text(it, color = docarGreen, modifier = Modifier.padding(vertical = 8.dp).testTag("fiscal_message"))
    }
    OutlinedButton(
        onRefresh, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = refreshButtonContent(),
    )
    // Without a profile only the header, messages and refresh button are composed; every card
    // below needs the loaded profile.
    val loadedProfile = profile ?: return
    // When secure upload is unavailable, this warning shows and mutationsEnabled below is false,
    // which disables the actions of all four cards.
    if (!loadedProfile.uploadAvailable) {
        Text(
            "La carga segura no está disponible. No selecciones ni envíes certificados hasta que Docar la habilite.",
            color = docarAmber,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
    // Feeds the enabled flag of the data, CSD and provider cards, so any busy operation or
    // unavailable upload disables them together.
    val mutationsEnabled = !busy && loadedProfile.uploadAvailable
    // The tax data card edits this pane's form, so the cards below can tell unsaved edits apart.
    FiscalDataCard(loadedProfile, state, onSave, onRequest, documentCard, mutationsEnabled, requestMode, data)
    if (!requestMode) {
        // Compares with equals against a form built fresh from the profile, so any edit not yet
        // saved and reloaded makes this false and blocks the CSD and provider steps.
        val savedForm = readForm(data) == FiscalForm.from(loadedProfile)
        // White containers separate the CSD and provider cards from the default-coloured data card
        // above them.
        Card(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = { FiscalCardContent(loadedProfile, savedForm, mutationsEnabled, hasCer, hasKey, state, onCer, onKey, onUpload, onCheck, focus, keyboard, password, confirmed, replace) },
        )
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = { providerCard(loadedProfile, mutationsEnabled, savedForm, focus, keyboard, providerConfirm, state) },
        )
        // The balance card gets the inverse of the combined busy flag as its enabled flag and
        // draws nothing when the profile has no balance.
        FiscalBalanceCard(
            loadedProfile.timbres,
            state.balanceBusy,
            state.balanceError,
            !busy,
            onBalance,
        )
        // The dialog confirms before the CSD is sent; its confirm button clears the flag and then
        // calls onProvider.
        if (readProviderConfirm(providerConfirm)) {
            AlertDialog(
                onDismissRequest = { writeProviderConfirm(providerConfirm, false) },
                title = providerDialogTitle(),
                text = { providerNote(loadedProfile) },
                confirmButton = { ProviderConfirmButton(onProvider, mutationsEnabled, providerConfirm) },
                dismissButton = { ProviderCancelButton(providerConfirm) },
            )
        }
    }
    // Composed in both modes, but only RegimeStateList and CatalogResetButton write this cell;
    // FiscalDataCard opens its own catalog dialog from its own cell.
    if (readCatalog(catalog).isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { writeCatalog(catalog, "") },
            title = { CatalogTitle(catalog) },
            text = { RegimeStateList(loadedProfile, data, catalog) },
            confirmButton = { CatalogResetButton(catalog) },
        )
    }
}

/**
 * Returns a RowScope lambda so it can be passed directly as the OutlinedButton content.
 */
private fun refreshButtonContent(): @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, null)
    Text(" Actualizar expediente")
}

/**
 * Returned as a lambda so it can be passed directly as the AlertDialog title slot.
 */
private fun providerDialogTitle(): @Composable () -> Unit = { Text("¿Validar el CSD con el proveedor?") }

// The fiscal screen's helpers: small private accessors that read and write
// the Compose state cells used by the fiscal content, one pair per state value.

private fun readForm(formState: MutableState<FiscalForm>): FiscalForm = formState.value
/**
 * Writing through the MutableState triggers recomposition of every reader, such as the savedForm
 * comparison in FiscalContent.
 */
private fun writeForm(formState: MutableState<FiscalForm>, form: FiscalForm) { formState.value = form }
private fun readPassword(passwordState: MutableState<String>): String = passwordState.value
private fun writePassword(passwordState: MutableState<String>, s: String) { passwordState.value = s }

private fun readConfirmed(confirmedState: MutableState<Boolean>): Boolean = confirmedState.value
private fun writeConfirmed(confirmedState: MutableState<Boolean>, value: Boolean) { confirmedState.value = value }

private fun readReplacement(replacementState: MutableState<Boolean>): Boolean = replacementState.value
private fun writeReplacement(replacementState: MutableState<Boolean>, value: Boolean) { replacementState.value = value }

private fun readCatalog(catalogState: MutableState<String>): String = catalogState.value
private fun writeCatalog(catalogState: MutableState<String>, s: String) { catalogState.value = s }

private fun readProviderConfirm(providerConfirmState: MutableState<Boolean>): Boolean = providerConfirmState.value
private fun writeProviderConfirm(providerConfirmState: MutableState<Boolean>, value: Boolean) { providerConfirmState.value = value }

private fun readChangeReason(changeReasonState: MutableState<String>): String = changeReasonState.value
private fun writeChangeReason(changeReasonState: MutableState<String>, s: String) { changeReasonState.value = s }

private fun readChangeConsent(changeConsentState: MutableState<Boolean>): Boolean = changeConsentState.value
private fun writeChangeConsent(changeConsentState: MutableState<Boolean>, value: Boolean) { changeConsentState.value = value }

private fun readShowData(showDataState: MutableState<Boolean>): Boolean = showDataState.value
private fun writeShowData(showDataState: MutableState<Boolean>, value: Boolean) { showDataState.value = value }

/**
 * Draws step one: the company's tax data. It shows a summary or an editor, the constancia card
 * when onboarding is available, and regime and state pickers. The form cell may come from the
 * caller, which lets sibling cards see unsaved edits; the submit button sends either a save or an
 * issuer request depending on requestMode.
 */
@Composable
fun FiscalDataCard(
    profile: FiscalProfile,
    state: FiscalUiState,
    onSave: (FiscalForm) -> Unit,
    onRequest: (FiscalForm, String) -> Unit,
    documentCard: @Composable (FiscalForm, (FiscalForm) -> Unit) -> Unit,
    enabled: Boolean = !state.busy,
    requestMode: Boolean = false,
    // By default a new profile instance discards unsaved edits and reloads the form from it.
    formState: MutableState<FiscalForm> = remember(profile) { mutableStateOf(FiscalForm.from(profile)) },
) {
    // Short alias for the profile used throughout the card.
    val p = profile
    var form by formState
    // An unconfigured profile opens the editor by default. Keyed on configured, so when a save
    // flips configured to true the cell resets to false and the summary shows.
    var showData by remember(p.configured) { mutableStateOf(!p.configured) }
    // Local catalog selector: "regime" or "state" opens the matching CatalogDialog at the end, and
    // an empty value closes it.
    var catalog by remember { mutableStateOf("") }
    // Keyed on requestMode, so switching modes clears the reason and consent.
    var changeReason by remember(requestMode) { mutableStateOf("") }
    var changeConsent by remember(requestMode) { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("1. Datos de tu empresa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (p.configured) Text("Empresa: ${p.companyName}", style = MaterialTheme.typography.bodySmall)
            // Onboarding shows the constancia card above the fields, with a divider after it.
            if (p.onboardingAvailable) {
                // key restarts the document card's composition when the company or generation
                // changes, discarding its busy, review, request id and preview state.
                key(p.companyId, state.generation) {
                    val document = form
                    // Replaces the whole form with the extracted one, dropping unsaved edits, and
                    // opens the editor so the user can review the detected data.
                    val onDocument = remember(form, showData) {
                        { extracted: FiscalForm ->
                            form = extracted
                            showData = true
                        }
                    }
                    documentCard(document, onDocument)
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                // A new company cannot be saved without private storage; this matches the storage
                // condition in localReady below.
                if (!p.configured && !p.storageAvailable) Text("Docar debe habilitar el almacenamiento privado antes de guardar una nueva empresa.", color = DocarAmber)
            }
            if (p.configured) {
                // Flips between the summary and the editor, and is only offered once the profile
                // is configured.
                val toggleEditor = remember(showData) { { showData = !showData } }
                // Only the main busy flag disables this toggle, so the editor can be opened or
                // closed even when editing itself is disabled.
                OutlinedButton(
                    onClick = toggleEditor,
                    modifier = Modifier.fillMaxWidth().testTag("fiscal_edit"),
                    enabled = !state.busy,
                ) { Text(if (showData) "Cerrar datos de empresa" else "Revisar o editar datos fiscales") }
            }
            // The collapsed view shows the saved profile values, not the form, so unsaved edits
            // are hidden until the editor opens again.
            if (!showData) {
                if (p.configured) {
                    Text("${p.legalName}\nRFC: ${p.rfc}\n${p.city} · CP ${p.zip}", modifier = Modifier.testTag("fiscal_summary"))
                    Text("Series: factura ${p.invoiceSeries} · pagos ${p.paymentSeries}", style = MaterialTheme.typography.bodySmall)
                } else Text("Comienza cargando tu constancia. Después podrás revisar y corregir los datos detectados.")
            } else {
                val current = form
                // Each field handler copies the form with the input clipped to a fixed length; for
                // example, a 300-character legal name keeps its first 254 characters.
                val onLegalName = remember(form) { { value: String -> form = form.copy(legalName = value.take(254)) } }
                FiscalField("Razón social *", current.legalName, "fiscal_legal_name", enabled, onLegalName)
                // The RFC can only be typed before the company is configured; later changes go through a Docar review.
                val onRfc = remember(form) { { value: String -> form = form.copy(rfc = value.uppercase().take(13)) } }
                // The field also requires that the profile is not configured, so once configured
                // the RFC cannot be edited even when enabled is true.
                FiscalField("RFC propio del taller *", current.rfc, "fiscal_rfc", enabled && !p.configured, onRfc)
                // The shape FiscalForm.complete() requires; until it matches, saving stays disabled.
                if (current.rfc.isNotBlank() && !Regex("[A-Z&Ñ]{3,4}[0-9]{6}[A-Z0-9]{3}").matches(current.rfc.trim())) Text("Revisa el formato del RFC.", color = DocarAmber, modifier = Modifier.testTag("fiscal_rfc_error"))
                if (p.configured) Text("El RFC identifica esta empresa. Un cambio de titular requiere revisión de Docar.", style = MaterialTheme.typography.bodySmall)
                // Hides the keyboard before opening the regime list, so it does not stay over the
                // dialog.
                val openRegime = remember(keyboard) { { keyboard?.hide(); catalog = "regime" } }
                OutlinedButton(onClick = openRegime, modifier = Modifier.fillMaxWidth().testTag("fiscal_regime"), enabled = enabled) {
                    // Shows the chosen regime's code and name. When form.regime matches no entry
                    // in p.regimes, the prompt shows instead.
                    Text(p.regimes.firstOrNull { it.code == form.regime }?.let { "${it.code} · ${it.name}" } ?: "Seleccionar régimen fiscal *")
                }
                val onStreet = remember(form) { { value: String -> form = form.copy(street = value.take(254)) } }
                FiscalField("Calle y número *", current.street, "fiscal_street", enabled, onStreet)
                val onStreet2 = remember(form) { { value: String -> form = form.copy(street2 = value.take(254)) } }
                FiscalField("Colonia", current.street2, "fiscal_street2", enabled, onStreet2)
                val onCity = remember(form) { { value: String -> form = form.copy(city = value.take(100)) } }
                FiscalField("Ciudad *", current.city, "fiscal_city", enabled, onCity)
                val openState = remember(keyboard) { { keyboard?.hide(); catalog = "state" } }
                // The label is looked up by id in p.states; an id that matches no state shows the
                // prompt.
                OutlinedButton(onClick = openState, modifier = Modifier.fillMaxWidth().testTag("fiscal_state"), enabled = enabled) {
                    Text(p.states.firstOrNull { it.id == form.stateId }?.name ?: "Seleccionar estado *")
                }
                // Keeps digits only, then at most 5; for example, "CP 06 6001" becomes "06600".
                val onZip = remember(form) { { value: String -> form = form.copy(zip = value.filter(Char::isDigit).take(5)) } }
                FiscalField("Código postal fiscal *", current.zip, "fiscal_zip", enabled, onZip)
                val onEmail = remember(form) { { value: String -> form = form.copy(email = value.take(254)) } }
                FiscalField("Correo fiscal", current.email, "fiscal_email", enabled, onEmail)
                val onPhone = remember(form) { { value: String -> form = form.copy(phone = value.take(50)) } }
                FiscalField("Teléfono", current.phone, "fiscal_phone", enabled, onPhone)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both series are clipped to 10 characters. Nothing here checks that they
                    // differ; the hint text only asks for it.
                    val onInvoiceSeries = remember(form) { { value: String -> form = form.copy(invoiceSeries = value.take(10)) } }
                    val onPaymentSeries = remember(form) { { value: String -> form = form.copy(paymentSeries = value.take(10)) } }
                    OutlinedTextField(current.invoiceSeries, onInvoiceSeries, Modifier.weight(1f), enabled, singleLine = true, label = { Text("Serie factura *") })
                    OutlinedTextField(current.paymentSeries, onPaymentSeries, Modifier.weight(1f), enabled, singleLine = true, label = { Text("Serie pagos *") })
                }
                Text(
                    if (p.onboardingAvailable) "Revisa los datos leídos. Puedes cambiar el régimen entre los de tu constancia." else "Escribe los datos tal como aparecen en tu constancia fiscal. Las series deben ser diferentes.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Proveedor de timbrado: ${p.providerName}", style = MaterialTheme.typography.bodySmall)
                // A stored directory wins. Otherwise, during onboarding, the planned folder is
                // derived from the RFC being typed.
                if (p.xmlDirectory.isNotBlank()) {
                    Text(
                        "Directorio XML y PDF: ${p.xmlDirectory}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("fiscal_xml_directory"),
                    )
                } else if (p.onboardingAvailable && form.rfc.isNotBlank()) {
                    Text("Carpeta prevista en el VPS: /root/${form.rfc}", style = MaterialTheme.typography.bodySmall)
                }
                // True when onboarding is off, when a document is already stored, or when one is
                // staged in the form; only onboarding without either blocks saving.
                val documentReady = !p.onboardingAvailable || p.taxDocument != null || form.taxDocumentToken != null
                if (!documentReady) Text("Carga la constancia fiscal de tu taller antes de guardar.", color = DocarAmber)
                if (requestMode) {
                    val reason = changeReason
                    // The reason is clipped to 500 characters; localReady below needs at least 20
                    // after trimming.
                    val onReason = remember { { value: String -> changeReason = value.take(500) } }
                    OutlinedTextField(reason, onReason, Modifier.fillMaxWidth().testTag("issuer_reason"), enabled, label = { Text("Motivo del cambio *") })
                    Row(verticalAlignment = Alignment.Top) {
                        val consentValue = changeConsent
                        // The checkbox writes the consent cell directly; the submit check below
                        // needs it true in request mode.
                        val onConsent = remember { { value: Boolean -> changeConsent = value } }
                        Checkbox(
                            checked = consentValue,
                            onCheckedChange = onConsent,
                            modifier = Modifier.testTag("issuer_consent"),
                            enabled = enabled,
                        )
                        Text("Comprendo que no se trasladarán facturas, clientes, pagos ni saldos. El cambio requiere autorización de Docar.")
                    }
                }
                // Every term must hold. For example, in request mode a reason of 19 characters
                // after trimming keeps the button disabled even with consent ticked. During
                // onboarding, a new company also needs storage available.
                val localReady = enabled && form.complete() && documentReady && (
                    !requestMode || (changeReason.trim().length >= 20 && changeConsent)
                ) && (!p.onboardingAvailable || p.configured || p.storageAvailable)
                // Remembered on everything it calls with. changeReason is read when clicked, so it
                // always sends the latest reason.
                val submit = remember(keyboard, requestMode, onRequest, form, onSave) {
                    {
                        keyboard?.hide()
                        if (requestMode) onRequest(form, changeReason) else onSave(form)
                    }
                }
                Button(
                    onClick = submit,
                    modifier = Modifier.fillMaxWidth().testTag("fiscal_save"),
                    enabled = localReady,
                ) {
                    Icon(if (requestMode) Icons.Filled.SupportAgent else Icons.Filled.Save, null)
                    Text(if (requestMode) " Enviar a revisión de Docar" else " Guardar datos fiscales")
                }
            }
        }
    }
    // The selector is read once, so at most one of the two dialogs below is composed.
    val selecting = catalog
    if (selecting == "regime") {
        // This dialog offers every regime in the profile, and the chosen code is stored in
        // form.regime.
        CatalogDialog(
            title = "Régimen fiscal",
            options = p.regimes.map { CatalogOption(it.code, "${it.code}\n${it.name}") },
            onSelect = { option -> form = form.copy(regime = option.code); catalog = "" },
            onDismiss = { catalog = "" },
        )
    }
    if (selecting == "state") {
        // State ids go through CatalogOption as strings and are parsed back with toLong; they come
        // from p.states, so each parses.
        CatalogDialog(
            title = "Estado fiscal",
            options = p.states.map { CatalogOption(it.id.toString(), it.name) },
            onSelect = { option -> form = form.copy(stateId = option.code.toLong()); catalog = "" },
            onDismiss = { catalog = "" },
        )
    }
}

/** One choice of a catalog: its code, sent with the form, and the text the list shows. */
data class CatalogOption(val code: String, val label: String)

/** A catalog to choose one option from; closing it chooses nothing. */
@Composable
fun CatalogDialog(title: String, options: List<CatalogOption>, onSelect: (CatalogOption) -> Unit, onDismiss: () -> Unit) {
    /**
     * Closing or the Cerrar button only call onDismiss. Selecting an option calls onSelect and
     * leaves closing to the caller, which clears its own selector.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.testTag("fiscal_catalog")) {
                // Items are built by index over the list, one full-width button per option, so the
                // list scrolls lazily for long catalogs.
                items(options.size) { index ->
                    val option = options[index]
                    TextButton(onClick = { onSelect(option) }, modifier = Modifier.fillMaxWidth()) { Text(option.label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
    )
}

@Composable
private fun FiscalField(label: String, value: String, tag: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Single-line, full-width field whose test tag comes from the caller so each field can be
    // found separately.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), enabled, singleLine = true, label = { Text(label) })
}

/**
 * Draws step two: picking the .cer and .key files, the private password and the consent and
 * renewal checkboxes. The upload button is enabled only when all of them line up. The three cells
 * belong to FiscalContent, so its generation effect can reset them from outside.
 */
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
    // Delegating to the caller's cells means writes here are seen by FiscalContent and its
    // generation reset.
    var password by passwordState
    var confirmed by confirmedState
    var replace by replacementState

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("2. Certificado de sello digital", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Any status other than the two named ones, "missing" included, reads as pending upload.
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
        // The serial and expiry only show once a certificate has a serial.
        if (profile.serial.isNotBlank()) Text("Certificado: ${profile.serial}\nVigencia hasta: ${profile.expiresAt} UTC", style = MaterialTheme.typography.bodySmall)
        Text("Carga el CSD destinado a facturación, no tu e.firma. Los archivos y la contraseña se protegen en el servidor; no se guardan en esta app.")
        if (!profile.configured) Text("Guarda primero los datos fiscales para asignar tu empresa.", color = DocarAmber)
        if (profile.configured && !savedForm) Text("Guarda los cambios de los datos fiscales antes de cargar el CSD.", color = DocarAmber)
        // Both file pickers need the profile configured and the form saved; an unsaved edit shows
        // the warning above and disables them.
        OutlinedButton(onCer, Modifier.fillMaxWidth().testTag("fiscal_cer"), enabled = enabled && profile.configured && savedForm) { Icon(Icons.Default.AttachFile, null); Text(if (hasCer) " .cer seleccionado ✓" else " Seleccionar certificado .cer") }
        OutlinedButton(onKey, Modifier.fillMaxWidth().testTag("fiscal_key"), enabled = enabled && profile.configured && savedForm) { Icon(Icons.Default.Lock, null); Text(if (hasKey) " .key seleccionado ✓" else " Seleccionar llave .key") }
        // The password field is clipped to 256 characters and only needs a configured profile, not
        // a saved form.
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
            // Toggling clears focus and hides the keyboard, so the password field loses focus once
            // the user moves on.
            Checkbox(confirmed, {
                confirmed = it
                focus.clearFocus()
                keyboard?.hide()
            }, Modifier.testTag("fiscal_consent"), enabled = enabled && profile.configured)
            Text("Autorizo guardar el CSD en la empresa de mi taller para su futura facturación.", modifier = Modifier.padding(top = 10.dp))
        }
        // The renewal checkbox only exists once some CSD is on file, and the upload button then
        // requires it.
        if (profile.csdStatus != "missing") Row(verticalAlignment = Alignment.Top) {
            Checkbox(replace, {
                replace = it
                focus.clearFocus()
                keyboard?.hide()
            }, Modifier.testTag("fiscal_replace"), enabled = enabled)
            Text("Confirmo la renovación del CSD. Si los archivos no pasan la comprobación, se conservará el anterior.", modifier = Modifier.padding(top = 10.dp))
        }
        // The button needs every prerequisite. For example, status "expired" with renewal unticked
        // stays disabled, while status "missing" needs no renewal tick at all.
        Button({
            // The password is cleared from state before it is handed to the upload callback.
            val secret = password
            password = ""
            // Consent is cleared with the password, so each upload needs the authorization ticked
            // again.
            confirmed = false
            keyboard?.hide()
            // The renewal flag is passed as it stands and is not reset here; the generation effect
            // in FiscalContent clears it.
            onUpload(secret, replace)
        }, Modifier.fillMaxWidth().testTag("fiscal_upload"), enabled = enabled && profile.configured && savedForm && hasCer && hasKey && password.isNotBlank() && confirmed && (profile.csdStatus == "missing" || replace)) {
            Icon(Icons.Default.VerifiedUser, null); Text(if (state.busy) " Comprobando..." else " Guardar y comprobar CSD")
        }
        // Rechecking only appears once files are held on the server and needs no new password.
        if (profile.csdStatus != "missing") OutlinedButton(onCheck, Modifier.fillMaxWidth().testTag("fiscal_check"), enabled = enabled) { Text("Comprobar nuevamente los archivos puestos en custodia") }
    }
}

/**
 * Standalone layout of the fiscal screen: a back header, a spinner, messages, then the data card
 * and the provider card. The form is remembered per profile instance here, so a new profile
 * discards edits.
 */
@Composable
fun FiscalContent(state: FiscalUiState, onBack: () -> Unit, onSave: (FiscalForm) -> Unit, onUploadCertificate: (File) -> Unit, onUploadKey: (File) -> Unit, onUploadFiles: (File, File, String) -> Unit, onValidateProvider: () -> Unit) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Enabled comes only from uploadAvailable; busy is handled by hiding the cards below.
        val enabled = state.profile?.uploadAvailable == true
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TextButton(onClick = onBack, enabled = !state.busy) { Text("Volver") }
                Text("Datos fiscales y CSD", color = docarBlue, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
        if (state.busy) {
            Column(modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp)) { CircularProgressIndicator() }
        }
        state.error?.let {
            Text(modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, text = it)
        }
        state.message?.let {
            Text(modifier = Modifier.padding(horizontal = 16.dp), color = docarGreen, text = it)
        }
        val profile = state.profile
        // While busy, the cards leave composition, so the remembered form is discarded and rebuilt
        // from the profile afterwards.
        if (profile == null || state.busy) {
            Text(modifier = Modifier.padding(16.dp), text = "Cargando información fiscal…")
        } else {
            val form = remember(profile) { mutableStateOf(FiscalForm.from(profile)) }
            // The request and document callbacks are no-ops and requestMode stays false, so this
            // variant only saves.
            FiscalDataCard(profile, state, onSave, { _, _ -> }, { _, _ -> }, enabled, formState = form)

            // Keyed on the whole state, so every new state object starts with the flag false.
            val providerConfirm = remember(state) { mutableStateOf(false) }
            // Equality with a fresh form from the profile decides whether the provider step counts
            // as saved.
            val savedForm = readForm(form) == FiscalForm.from(profile)

            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                providerCard(profile, enabled, savedForm, focus, keyboard, providerConfirm, state)
            }
        }
    }
}

// The provider card: the validation result, the button that asks for confirmation before the CSD
// is sent, and what stamping still needs.
@Composable
private fun providerCard(profile: FiscalProfile, enabled: Boolean, savedForm: Boolean, focus: FocusManager, keyboard: SoftwareKeyboardController?, providerConfirm: MutableState<Boolean>, state: FiscalUiState) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, style = MaterialTheme.typography.titleMedium, text = "3. Validación con el proveedor")
        // Maps the provider status to a label. "rejected" with the registration code reads as RFC
        // registration pending; any unlisted status reads as pending validation.
        val statusText = when (profile.providerStatus) {
            "accepted" -> "CSD aceptado por el proveedor"
            "rejected" -> if (profile.providerCode == "registration_required") "Alta del RFC pendiente" else "Requiere revisión"
            "unknown" -> "Resultado no confirmado"
            else -> "Pendiente de validación con el proveedor"
        }
        // Only "accepted" shows green; every other status, including rejection, shows amber.
        Text(color = if (profile.providerStatus == "accepted") docarGreen else docarAmber, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(top = 8.dp).testTag("fiscal_provider_result"), text = statusText)
        Text(style = MaterialTheme.typography.bodySmall, text = profile.providerName)
        if (profile.providerMessage.isNotBlank()) {
            Text(modifier = Modifier.padding(top = 8.dp).testTag("fiscal_provider_message"), text = profile.providerMessage)
        }
        if (profile.providerCheckedAt.isNotBlank()) {
            Text(style = MaterialTheme.typography.bodySmall, text = "Última validación: ${profile.providerCheckedAt} UTC")
        }
        // Every condition must hold. For example, a CSD that is "expired" or not yet checked
        // locally keeps the button disabled even with the provider available.
        val canValidate = enabled && savedForm && profile.configured && profile.csdStatus == "local_valid" && profile.providerAvailable
        // The button does not contact the provider; it only raises the confirmation flag, and the
        // dialog's confirm button makes the call.
        Button(enabled = canValidate, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("fiscal_provider_validate"), onClick = {
            // Dismiss the keyboard before asking for confirmation
            focus.clearFocus()
            keyboard?.hide()
            writeProviderConfirm(providerConfirm, true)
        }) {
            Icon(imageVector = Icons.Default.VerifiedUser, contentDescription = null)
            Text(text = if (state.busy) " Validando..." else " Validar CSD con el proveedor")
        }
        // Only the first matching prerequisite is shown: missing CSD, then expired, then unsaved
        // edits.
        if (profile.csdStatus == "missing") {
            Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Completa primero el paso 2: selecciona ambos archivos, escribe la contraseña, marca la autorización y pulsa Guardar y comprobar CSD. Seleccionar los archivos todavía no los guarda.")
        } else if (profile.csdStatus == "expired") {
            Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Renueva el CSD en el paso 2 antes de validarlo con el proveedor.")
        } else if (!savedForm) {
            Text(color = docarAmber, modifier = Modifier.testTag("fiscal_provider_prerequisite"), text = "Guarda los cambios de los datos fiscales antes de validar el CSD con el proveedor.")
        }
        if (!profile.providerAvailable) {
            Text(style = MaterialTheme.typography.bodySmall, text = "Docar debe habilitar el servicio seguro de validación con el proveedor.")
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
        // The demo flag only changes this message; stamping stays described as blocked either way.
        Text(color = docarAmber, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.testTag("fiscal_provider_status"), text = if (profile.demoEnabled) "Solo CFDI de prueba: continúa desde el presupuesto. El timbrado real sigue bloqueado." else "Timbrado aún no habilitado")
        // A blank notice from the profile falls back to the fixed text about local checks.
        Text(text = if (profile.notice.isBlank()) "La comprobación local no confirma la autenticidad ni la revocación ante el SAT. Falta validar la conexión segura con el proveedor." else profile.notice)
        // Registration help is shown whenever the profile cannot stamp, whatever the provider
        // status.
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

// Parts of the fiscal screen's content: the provider confirmation note and
// buttons, the catalog reset control, and the lazy list of regimes or states.
// Form, catalog and provider-confirm state go through the read/write helpers
// declared elsewhere in this file.
@Composable
private fun providerNote(p: FiscalProfile) {
    // The provider's name is placed into the message through string concatenation.
    Text("Se enviarán el certificado .cer, la llave .key y su contraseña de la empresa de tu taller " +
            "a ${p.providerName} mediante HTTPS para validar el CSD. El resultado se guardará en esa " +
            "compañía de Soamin 12. No genera facturas ni timbres.")
}

/**
 * Clears the flag before calling onProvider, so the dialog closes even if the call starts a long
 * operation; enabled follows the caller's mutationsEnabled.
 */
@Composable
private fun ProviderConfirmButton(onProvider: () -> Unit, enabled: Boolean, providerConfirm: MutableState<Boolean>) = TextButton(
    onClick = {
        writeProviderConfirm(providerConfirm, false)
        onProvider()
    },
    modifier = Modifier.testTag("fiscal_provider_confirm"),
    enabled = enabled,
) { ProviderConfirmLabel() }

/**
 * Always enabled, so the dialog can be closed while a mutation is blocked.
 */
@Composable
private fun ProviderCancelButton(providerConfirm: MutableState<Boolean>) = TextButton(
    onClick = { writeProviderConfirm(providerConfirm, false) },
    modifier = Modifier.testTag("fiscal_provider_cancel"),
) { ProviderCancelLabel() }

@Composable
private fun CatalogResetButton(catalog: MutableState<String>) = TextButton(onClick = { writeCatalog(catalog, "") }) {
    CatalogResetLabel()
}

@Composable
private fun CatalogTitle(catalog: MutableState<String>) {
    // Any selector other than "regime" is titled as the state list.
    Text(if (readCatalog(catalog) == "regime") "Régimen fiscal" else "Estado")
}

@Composable
private fun RegimeStateList(p: FiscalProfile, form: MutableState<FiscalForm>, catalog: MutableState<String>) {
    LazyColumn {
        // Only regimes detected for the form are offered; when none were detected, all are.
        val regimes = p.regimes.filter { readForm(form).detectedRegimes.isEmpty() || readForm(form).detectedRegimes.contains(it.code) }
        // For example, with detected regimes ["A"] and profile regimes A and B, only A is offered;
        // an empty detected list offers both.
        if (readCatalog(catalog) == "regime") items(regimes.size) { index ->
            val regime = regimes[index]
            // Choosing writes the regime into the shared form cell and clears the selector, which
            // closes the dialog.
            TextButton(
                onClick = {
                    writeForm(form, readForm(form).copy(regime = regime.code))
                    writeCatalog(catalog, "")
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("${regime.code} · ${regime.name}") }
        } else items(p.states.size) { index ->
            val state = p.states[index]
            // Choosing a state stores its numeric id in the form and closes the dialog the same
            // way.
            TextButton(
                onClick = {
                    writeForm(form, readForm(form).copy(stateId = state.id))
                    writeCatalog(catalog, "")
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(state.name) }
        }
    }
}

@Composable
private fun ProviderConfirmLabel() = Text("Enviar a validar")

@Composable
private fun ProviderCancelLabel() = Text("Cancelar")

@Composable
private fun CatalogResetLabel() = Text("Cerrar")

// Card tinted by the stamp balance status; draws nothing while no balance is known.
@Composable
fun FiscalBalanceCard(
    balance: FiscalStampBalance?,
    busy: Boolean,
    error: String?,
    enabled: Boolean,
    onRefresh: () -> Unit,
) {
    // A null balance draws nothing, so the step number four only appears once a balance exists.
    balance ?: return
    val quantity = balance.quantity
    // Expired or zero is red; otherwise 10 or fewer is amber; 11 or more, or an unknown quantity
    // that is not expired, is green. For example, 10 gives amber and 11 gives green.
    val statusColor = when {
        balance.expired || quantity == 0L -> docarRed
        quantity != null && quantity <= 10 -> docarAmber
        else -> docarGreen
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = statusColor.copy(alpha = .07f)),
    ) {
        // The card's content, in the status colour computed above.
        FiscalBalanceCardContent(balance, quantity, statusColor, error, enabled, onRefresh, busy)
    }
}

// Draws the fiscal stamp balance card and its status messages.
@Composable
private fun ColumnScope.FiscalBalanceCardContent(
    balance: FiscalStampBalance, quantity: Long?, color: Color, error: String?,
    enabled: Boolean, onRefresh: () -> Unit, busy: Boolean
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.ConfirmationNumber, null, tint = color)
            Text("4. Timbres disponibles", fontWeight = FontWeight.Bold, color = docarBlue)
        }
        Text(
            if (balance.testMode) "MODO DE PRUEBA" else "Emisión real",
            Modifier.testTag("fiscal_balance_mode"), fontWeight = FontWeight.Bold, color = docarBlue
        )
        if (balance.rfc.isNotBlank()) Text("RFC: ${balance.rfc}", style = MaterialTheme.typography.bodySmall)
        // The quantity is formatted with Mexican Spanish integer grouping; a null quantity shows
        // "Sin consultar".
        Text(
            quantity?.let { NumberFormat.getIntegerInstance(Locale("es", "MX")).format(it) } ?: "Sin consultar",
            Modifier.testTag("fiscal_balance_quantity"), style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold, color = color
        )
        // With a known quantity, an error status or stale data labels it as the last confirmed
        // balance instead of a fresh one.
        quantity?.let { Text(if (balance.status == "error" || balance.stale) "Último saldo confirmado" else "Saldo confirmado por iTAdmin") }
        when {
            // Expiry takes precedence over the quantity messages. A quantity above 10 or unknown
            // shows none of them.
            balance.expired -> Text("Paquete vencido · solicita renovación a Docar", Modifier.testTag("fiscal_balance_expired"), color = docarRed)
            quantity == 0L -> Text("Sin timbres · solicita una recarga a Docar", color = docarRed)
            quantity != null && quantity <= 10 -> Text("Saldo bajo · prepara tu próxima recarga", color = docarAmber)
        }
        // The validity line shows when known; otherwise the provider's missing validity is noted
        // only once a quantity exists.
        if (balance.validUntil.isNotBlank()) Text("Vigencia: ${balance.validUntil}", style = MaterialTheme.typography.bodySmall)
        else if (quantity != null) Text("Vigencia no informada por el proveedor", style = MaterialTheme.typography.bodySmall)
        if (balance.checkedAt.isNotBlank()) {
            Text("Consultado: ${balance.checkedAt} UTC", style = MaterialTheme.typography.bodySmall)
        }
        // A local refresh error takes precedence; otherwise the balance's own message shows when
        // its status is error or it is unavailable.
        if (error != null) Text(error, Modifier.testTag("fiscal_balance_error"), color = docarRed)
        else if (balance.status == "error" || !balance.available) Text(balance.message, color = docarAmber)
        // The caller passes the inverse of the combined busy flag, which includes the balance
        // operation, so the button is disabled while its own refresh runs.
        OutlinedButton(
            onClick = onRefresh, enabled = enabled && balance.available,
            modifier = Modifier.fillMaxWidth().testTag("fiscal_balance_refresh")
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(Icons.Default.Refresh, null)
            Text(if (busy) " Consultando..." else " Actualizar saldo")
        }
        Text(
            "Consulta informativa del proveedor; no consume timbres ni sustituye la validación del CSD.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Public issuer change card driven by the transition state: it shows the active request and its
 * backup step, or the option to request one, and asks for confirmation before any action.
 */
@Composable
fun IssuerChangeCard(profile: FiscalProfile, busy: Boolean, onRequest: () -> Unit, onAction: (String) -> Unit) {
    val transition = profile.transition
    // Holds the action waiting for confirmation; empty means no dialog is shown.
    var confirm by remember(profile.revision, transition?.revision) { mutableStateOf("") }
    // A null transition state is not in the list, so active is false and the card falls back to
    // the availability branches.
    val active = transition?.state in listOf("pending", "approved")
    Card(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(containerColor = docarBlue.copy(alpha = 0.07f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title follows transitionAvailable even while a transition is shown.
            Text(
                if (profile.transitionAvailable) "Cambio fiscal excepcional" else "Proceso fiscal",
                style = DocarTypography.titleMedium,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
            )
            if (active && transition != null) {
                Text("Cambio de emisor: ${transition.targetRfc.ifBlank { profile.rfc }}")
                Text("Folio ${transition.id} · ${transition.stateLabel}", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                if (transition.state == "pending_backup_review") {
                    Text("Revisa el respaldo de seguridad y confirma la recepción.", style = DocarTypography.bodyMedium)
                    // Only stores the action name; the dialog below asks again and then passes
                    // "ack-backup" to onAction.
                    Button(onClick = { confirm = "ack-backup" }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Confirmar respaldo revisado") }
                }
            } else if (profile.transitionAvailable) {
                Text("Este registro anterior cuenta con conservación para baja fiscal. Por eso el cambio requiere autorización explícita de Northwind para proteger altas, folios, respaldos y continuidad ante el SAT.", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                Text("El proceso incluye folio, revisión de Northwind, sellado de respaldos, batería completa de certificados y validación antes de usar el nuevo emisor en producción. El CSD de cancelación se registra después en Certificados.", style = DocarTypography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
                Button(onClick = onRequest, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Solicitar autorización") }
            } else {
                Text(
                    "No hay conservación fiscal anterior en este expediente. No es necesario crear un folio de cambio. Northwind revisará cualquier error directamente con el SAT o con la institución correspondiente.",
                    style = DocarTypography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }

    // Any non-empty action shows the dialog. Confirming calls onAction with it and then clears it;
    // dismissing or cancelling only clears it.
    if (confirm.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                Button(onClick = { onAction(confirm); confirm = "" }, enabled = !busy) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = "" }) { Text("Cancelar") }
            },
            title = {
                Text(transition?.id?.let { "Folio $it" } ?: "Confirmar acción")
            },
            text = {
                Text(
                    if (confirm == "ack-backup") "Confirma que revisaste el respaldo de seguridad." else "¿Deseas continuar?",
                    style = DocarTypography.bodyMedium,
                )
            },
        )
    }
}

/**
 * Issuer card used by FiscalPane: it shows the active RFC, the request's status and notes,
 * activation and cancel buttons, and the issuer history. Both actions go through a confirmation
 * dialog before onConfirm receives "activate" or "cancel".
 */
@Composable private fun ColumnScope.IssuerChangeCard(profile:FiscalProfile,change:FiscalTransition?,busy:Boolean,request:()->Unit,onConfirm:(String)->Unit) {
  // Pending action awaiting confirmation: "activate", "cancel" or empty.
  val confirm=remember { mutableStateOf("") }
  // A missing transition counts as not pending, so the request button shows.
  val pending=change?.state in listOf("requested","blocked")
  Card(Modifier.fillMaxWidth(),colors=CardDefaults.cardColors(MaterialTheme.colorScheme.surface),elevation=CardDefaults.cardElevation(1.dp)) { Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment=Alignment.Top) { Icon(Icons.Default.VerifiedUser,null,tint=docarGreen); Text(" Emisor activo: ${profile.rfc}",fontWeight=FontWeight.Bold) }
    if (change!=null) {
      // The status line shows the label and the source → target RFC pair, green only once the
      // state is "activated".
      Text("${change.stateLabel}\n${change.sourceRfc} → ${change.targetRfc}",Modifier.testTag("issuer_status"),color=if(change.state=="activated")docarGreen else docarBlue)
      if (change.reviewNotes.isNotBlank()) Text("Revisión Docar: ${change.reviewNotes}")
      if (pending) Text("Vigencia de la solicitud: ${change.deadline} UTC. Si vence, cancélala y presenta otra.",style=MaterialTheme.typography.bodySmall)
      // Activation is offered only when the transition allows it, independent of the pending flag.
      if (change.canActivate) Button(onClick={confirm.value="activate"},enabled=!busy,modifier=Modifier.fillMaxWidth().testTag("issuer_activate")){Text("Crear emisor y cargar CSD")}
      if (pending) TextButton(onClick={confirm.value="cancel"},enabled=!busy,modifier=Modifier.testTag("issuer_cancel")){Text("Cancelar solicitud")}
    }
    // While a request is pending, the user can only cancel it; a new request button shows
    // otherwise.
    if (!pending) OutlinedButton(onClick=request,enabled=!busy,modifier=Modifier.fillMaxWidth().testTag("issuer_request")){Icon(Icons.Default.VerifiedUser,null);Text(" Solicitar cambio de emisor")}
    // The history only appears once the company has more than one issuer.
    if (profile.issuers.size>1) {
      Text("Historial por emisor",fontWeight=FontWeight.Bold)
      profile.issuers.forEach{issuer->Text("${if(issuer.current)"Activo" else "Histórico"}: ${issuer.rfc}",style=MaterialTheme.typography.bodySmall)}
      Text("Consulta y filtra sus facturas en Facturación. Los saldos conservan su empresa original.",style=MaterialTheme.typography.bodySmall)
    }
  }}
  // Confirming copies the action, clears the cell and then calls onConfirm. Title and text pick
  // the activation wording for "activate" and the cancellation wording for anything else.
  if(confirm.value.isNotBlank())AlertDialog(onDismissRequest={confirm.value=""},confirmButton={Button(onClick={
    val action=confirm.value; confirm.value=""; onConfirm(action) },enabled=!busy){Text("Confirmar")}},dismissButton={TextButton(onClick={confirm.value=""}){Text("Volver")}},title={Text(if(confirm.value=="activate")"¿Activar ${change?.targetRfc}?" else "¿Cancelar solicitud?")},text={Text(if(confirm.value=="activate")"Se creará una empresa y carpeta nuevas. No se moverán facturas, clientes, pagos, servicios ni XML anteriores. Después debes cargar el CSD de este RFC. Los servicios en proceso bloquean el cambio." else "El emisor actual no cambiará. Se conservará la auditoría de la solicitud.")})
}

/**
 * Confirm button that hands the pending action through issuerConfirmAction; disabled while busy.
 */
@Composable
private fun issuerConfirmButton(
    busy: Boolean,
    confirm: MutableState<String>,
    onAction: (String) -> Unit,
) {
    TextButton(
        onClick = { issuerConfirmAction(onAction, confirm) },
        enabled = !busy,
        modifier = Modifier.testTag("issuer_confirm"),
    ) { Text("CONFIRMAR") }
}

// Takes the pending action, clears it, then hands it on.
private fun issuerConfirmAction(onAction: (String) -> Unit, confirm: MutableState<String>) {
    val action = confirm.value
    // Clearing before the call means that if onAction sets a new pending action, that value is
    // kept instead of being wiped afterwards.
    confirm.value = ""
    onAction(action)
}

/**
 * Cancel button that only clears the pending action, leaving onAction uncalled.
 */
@Composable
private fun issuerClearButton(confirm: MutableState<String>) {
    TextButton(
        onClick = { confirm.value = "" },
    ) { Text("Cancelar") }
}
