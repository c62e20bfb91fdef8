/*
 * Shows receivables as Compose screens: a full-height dialog holds a BillingViewModel, and the
 * billing screen inside it either lists invoices and the saved quote or shows one invoice in
 * detail. Every user decision leaves the screen through callbacks: filters through onQuery with
 * the query map, and invoice actions through onAction with an action key and a payload map.
 * Confirmations, the receiver and use pickers, cancellation and date picking run as dialogs, each
 * driven by one flag or key held by the screen. The first payment dialog hands its map back to the
 * caller. The second, built on a DocarSession, records the payment itself and turns any failure
 * into one of four user messages.
 */
package autos.docar.talleres.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.BillingMethod
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.core.network.FiscalIssuer
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.BillingViewModel
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.feature.dashboard.CustomerRepository
import autos.docar.talleres.feature.dashboard.WorkshopEvidenceOpen
import autos.docar.talleres.ui.theme.DocarAmber
import autos.docar.talleres.ui.theme.DocarBlue
import autos.docar.talleres.ui.theme.DocarColors
import autos.docar.talleres.ui.theme.DocarGradient
import autos.docar.talleres.ui.theme.DocarGreen
import autos.docar.talleres.ui.theme.DocarRed
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarPurple
import autos.docar.talleres.ui.theme.docarRed
import java.io.IOException
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Builds a fresh es-MX formatter on each call, so grouping uses commas and the decimal point is a
 * dot, always with exactly two decimals, and then appends the currency code after a space: 0.5
 * with "USD" gives "0.50 USD", and 1000000.0 with "MXN" gives "1,000,000.00 MXN".
 */
private fun Double.billingMoney(currency: String): String {
    val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-MX")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    return "${formatter.format(this)} $currency"
}

/**
 * Maps the invoice state keys used by the list and detail views to badge colours. Any other key,
 * including "draft" and empty text, gets the fallback colour.
 */
private fun String.billingColor(): Color =
    when (this) {
        "paid" -> DocarGreen
        "in_payment" -> DocarAmber
        "open" -> DocarBlue
        "cancel" -> DocarRed
        else -> Color(0xFF58677D)
    }

/**
 * The money text above, in the call form the screens use: billingMoney(1234.5, "MXN") is
 * "1,234.50 MXN". Its own JVM name keeps it apart from the extension, which compiles to the same
 * signature.
 */
@JvmName("billingMoneyOf")
internal fun billingMoney(amount: Double, currency: String): String = amount.billingMoney(currency)

/** The badge colour above, in the call form BillingScreen uses; named apart as billingMoney is. */
@JvmName("billingColorOf")
private fun billingColor(state: String): Color = state.billingColor()

/**
 * Hosts the billing screen for one service. The ViewModel's state is collected here. The customer
 * picker is opened by writing a service id into customerPicker, and closing it clears that id and
 * reloads the model, so the screen shows any customer change. When the state carries a PDF file, a
 * preview opens over the dialog.
 */
@Composable
fun BillingDialog(
    serviceId: Long?,
    onClose: () -> Unit,
) {
    // viewModel() scopes the model to the current ViewModelStoreOwner, so reopening the dialog in
    // the same owner reuses the same model and its state.
    val model: BillingViewModel = viewModel()
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Rebuilt only when the context changes. The same repository serves the customer dialog here
    // and, through BillingDialogContent, the screen's receiver picker.
    val customerRepository = remember(context) { CustomerRepository(context) }
    // Saveable, so an open customer dialog survives recreation. A null value means the dialog is
    // closed.
    val customerPicker = rememberSaveable { mutableStateOf<Long?>(null) }
    customerPicker.value?.let { customerServiceId ->
        ServiceCustomerDialog(
            serviceId = customerServiceId,
            gateway = customerRepository,
            onClose = {
                customerPicker.value = null
                model.load()
            },
        )
    }

    // Runs again whenever serviceId changes, and a null id is passed through to open as it is.
    LaunchedEffect(serviceId) { model.open(serviceId) }

    // An outside tap or system dismiss is ignored while the model is busy, so an in-flight request
    // is not left without its screen.
    Dialog(
        onDismissRequest = { if (!state.busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Leaves a strip above and below by taking 94% of the window height. The platform default
        // width is turned off in DialogProperties, so the surface can span the full width.
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f),
            shape = RoundedCornerShape(28.dp),
            color = DocarColors.Surface,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DocarGradient)
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Cuentas por cobrar",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Unlike the outside tap, this close button calls onClose even while busy.
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, null, tint = Color.White) }
                }

                // weight(1f) gives the content the height left below the header. The content is the
                // billing screen (BillingDialogContent → BillingScreen), which scrolls inside it.
                Box(Modifier.weight(1f)) {
                    // The state is handed over as a lambda, so the content reads the current value
                    // each time it calls it.
                    BillingDialogContent({ state }, model, customerPicker, onClose, customerRepository)
                }
            }
        }
    }

    // The preview is driven only by state.pdf, and model::closePdf is what removes it.
    val pdf = state.pdf
    if (pdf != null) {
        // A PDF is expected only while an invoice is open. requireNotNull throws
        // IllegalArgumentException if the state ever holds a file without an invoice.
        val invoice = requireNotNull(state.invoice)
        PdfAttachmentPreview(
            opened = WorkshopEvidenceOpen(
                evidence = WorkshopEvidenceData(
                    id = 0,
                    title = "Factura ${invoice.number}",
                    type = "document",
                    filename = pdf.name,
                    description = if (invoice.demoEnabled) {
                        "Factura de prueba · sin validez fiscal"
                    } else {
                        "Factura administrativa interna · sin validez como CFDI"
                    },
                    capturedAt = invoice.date,
                    mimeType = "application/pdf",
                    fileSize = pdf.length().toInt(),
                    isCover = false,
                    source = "billing",
                    serviceId = invoice.serviceId,
                    serviceReference = invoice.serviceReference,
                    contentUrl = "",
                ),
                file = pdf,
                mimeType = "application/pdf",
            ),
            onClose = model::closePdf,
        )
    }
}

/**
 * Draws either the invoice history or one invoice's detail, depending on state.invoice. It turns
 * each control into a call to onQuery, onSelect, onAction, onRetry or onPdf, and the screen itself
 * never talks to a server. customerGateway and onCustomer are optional. Without a gateway the
 * catalog load is skipped and the receiver picker never opens. Dialog flags live in state objects,
 * so the small helper functions below can read and clear them.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BillingScreen(
    state: BillingUiState,
    onBack: () -> Unit,
    onQuery: (Map<String, String>, Boolean) -> Unit,
    onSelect: (BillingInvoice) -> Unit,
    onAction: (String, Map<String, Any?>) -> Unit,
    onRetry: () -> Unit,
    onPdf: () -> Unit,
    customerGateway: CustomerGateway? = null,
    onCustomer: (() -> Unit)? = null
) {
    // Holds the action key awaiting confirmation, such as "create", "validate" or a "demo_" key.
    // An empty string means no dialog. On confirm the key is passed unchanged to onAction. The
    // flags that the helpers below read or clear are kept as state objects and read through them.
    val confirmationState = remember { mutableStateOf("") }
    var confirmation by confirmationState
    // True while the payment dialog is open. onPaymentSubmit clears it through paymentState before
    // sending "pay".
    val paymentState = remember { mutableStateOf(false) }
    var payment by paymentState
    // True while the cancellation dialog is open. Both of its buttons clear it through
    // cancelState.
    val cancelState = remember { mutableStateOf(false) }
    var cancel by cancelState
    // These three toggles use plain remember, so recreation closes the fiscal requirements, lines
    // and history sections. The filter panel, the search, the dates and the grouping below are
    // saveable and survive it.
    var showFiscal by remember { mutableStateOf(false) }
    var showLines by remember { mutableStateOf(false) }
    var showEvents by remember { mutableStateOf(false) }
    // Only shows or hides the filter panel. Hiding it keeps both the typed values and the query
    // that was applied.
    var filters by rememberSaveable { mutableStateOf(false) }
    val searchState = rememberSaveable { mutableStateOf("") }
    // What the user typed. It reaches the query only when Aplicar is pressed.
    var search by searchState
    val fromDateState = rememberSaveable { mutableStateOf("") }
    // Dates are kept as ISO year-month-day text written by BillingFilterDateDialog. A blank value
    // shows "Cualquier fecha".
    var fromDate by fromDateState
    val toDateState = rememberSaveable { mutableStateOf("") }
    var toDate by toDateState
    // Holds "from" or "to" while the date picker is open and decides which of the two dates the
    // picked day replaces. Blank means closed.
    var dateFilter by remember { mutableStateOf("") }
    // Either "month" or "customer". It only regroups the loaded rows on screen and never changes
    // the query.
    var groupBy by rememberSaveable { mutableStateOf("month") }

    val invoice = state.invoice
    // Action buttons also stay off while an operation awaits confirmation, so nothing is repeated.
    // Navigation, refresh and PDF check only busy.
    val enabled = !state.busy && !state.pending
    val source = state.source
    // Keyed on the quote id, so a different quote starts with no picked receiver. The pick is kept
    // as JSON text through ApiClient.gson, which lets rememberSaveable hold it as a string.
    val draftCustomerState = rememberSaveable(source?.quoteId) { mutableStateOf<String?>(null) }
    val draftCustomerJson by draftCustomerState
    val draftFormState = rememberSaveable(source?.quoteId) { mutableStateOf<String?>(null) }
    val draftFormJson by draftFormState
    // A receiver picked in this session wins. Otherwise the quote's saved customer contact is
    // used, as its id and revision. With neither, the value is null and "create" is sent without a
    // receiver.
    val draftSelection = draftCustomerJson?.let {
        ApiClient.gson.fromJson(it, CustomerSelection::class.java)
    } ?: state.source?.customerContact?.let { CustomerSelection(it.id, it.revision) }
    // Same precedence as draftSelection. This form gives the name shown in the create confirmation
    // and the starting use.
    val draftForm = draftFormJson?.let {
        ApiClient.gson.fromJson(it, CustomerForm::class.java)
    } ?: state.source?.customerContact?.data
    // Also keyed on the form's use, so a receiver whose form carries a different use restarts the
    // state at that use. An empty string means no use is chosen, and then "create" sends no
    // receiver_use.
    val draftUseState = rememberSaveable(source?.quoteId, draftForm?.use) { mutableStateOf(draftForm?.use ?: "") }
    // Saveable, so the full-screen receiver picker reopens after recreation. Its candidate state
    // lives inside the dialog branch further down.
    val choosingCustomerState = rememberSaveable { mutableStateOf(false) }
    var choosingCustomer by choosingCustomerState
    val choosingUseState = remember { mutableStateOf(false) }
    var choosingUse by choosingUseState
    // Starts as an empty CustomerCatalogs and is filled once by the effect below. UseButtonsColumn
    // reads the uses from it.
    val draftCatalogsState = remember { mutableStateOf(CustomerCatalogs()) }
    var draftCatalogs by draftCatalogsState
    // Loads the fiscal catalogs for the receiver pickers; failures keep the empty catalogs.
    LaunchedEffect(customerGateway, source?.quoteId) {
        // With no gateway nothing is loaded, and the use picker lists no options.
        if (customerGateway != null) {
            try {
                // Only the catalogs of the search result are kept, and the matches themselves are
                // ignored.
                draftCatalogs = customerGateway.search("").catalogs
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving composition, or a change of gateway or
                // quote, still stops the effect. Every other failure is swallowed.
                if (e is CancellationException) throw e
            }
        }
    }

    // While busy the handler is disabled, so system back goes to whichever handler is below it.
    // The top bar's back button is disabled at the same time.
    BackHandler(enabled = !state.busy, onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(Color(0xFFF4F7FB)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, enabled = !state.busy) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "Facturación",
                    color = docarBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The subtitle becomes the open invoice's number, and the generic caption returns
                // once no invoice is open.
                Text(invoice?.number ?: "Presupuestos, facturas y cobros", style = MaterialTheme.typography.bodySmall)
            }
            // Sends the current query again with false, as every filter change does. Only "Cargar
            // más" passes true.
            IconButton(onClick = { onQuery(state.query, false) }, enabled = !state.busy) {
                Icon(Icons.Default.Refresh, "Actualizar")
            }
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives this scrolling column the height left under the top bar and progress
        // bar, so the top bar stays fixed while the content scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            state.error?.let { Text(it, color = docarRed, modifier = Modifier.testTag("billing_error")) }
            // A pending operation offers a retry of the same query through onRetry and no other
            // way to pay. The retry is gated on busy alone, because enabled is already false while
            // pending.
            if (state.pending) Card(colors = CardDefaults.cardColors(containerColor = docarAmber.copy(alpha = 0.12f))) {
                Column(Modifier.padding(14.dp)) {
                    Text("Operación pendiente de confirmar", fontWeight = FontWeight.Bold)
                    Text("No repitas el pago. Consultaremos la misma operación sin duplicarla.")
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth().testTag("billing_retry"),
                        enabled = !state.busy
                    ) { Text("Consultar de nuevo") }
                }
            }
            // No open invoice means list mode: the quote card if a source is loaded, then the
            // history. Otherwise the detail of state.invoice is shown.
            if (invoice == null) {
                state.source?.let { quote ->
                    // The quote card: the saved quote, the receiver and its use, and the create
                    // control, which goes through the confirmation dialog.
                    Card(Modifier.fillMaxWidth()) {
                        BillingCardContent(
                            quote,
                            enabled,
                            customerGateway,
                            draftForm,
                            onCustomer,
                            choosingCustomerState,
                            state,
                            confirmationState,
                            draftCatalogsState,
                            choosingUseState,
                            draftUseState
                        )
                    }
                }
                Text("Historial de facturas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // The server's total across all pages, not the number of rows loaded. Before any
                // page arrives it reads 0.
                val total = state.page?.total ?: 0
                // The test-environment caption wins as soon as the source quote or any loaded row
                // has demo enabled.
                val mode = if (state.source?.demoEnabled == true || state.page?.items?.any { it.demoEnabled } == true) {
                    "entorno de prueba sin validez fiscal"
                } else {
                    "timbrado móvil todavía no habilitado"
                }
                Text("$total facturas · $mode", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { filters = !filters }, modifier = Modifier.testTag("billing_filters")) {
                    Text("Filtros")
                }
                if (filters) {
                    val issuers = state.page?.issuers.orEmpty()
                    if (issuers.isNotEmpty()) {
                        Text("RFC emisor", fontWeight = FontWeight.Bold)
                        FilterChip(
                            selected = state.query["issuer_company_id"].isNullOrBlank(),
                            onClick = { applyIssuerCleared(onQuery, state) },
                            label = { Text("Todos") },
                            enabled = !state.busy
                        )
                        // A chip is selected by comparing the query value with the issuer's
                        // companyId as text. Tapping it replaces any issuer already in the query.
                        issuers.forEach { issuer ->
                            FilterChip(
                                selected = state.query["issuer_company_id"] == issuer.companyId.toString(),
                                onClick = { applyIssuerSelected(onQuery, state, issuer) },
                                label = { Text("${issuer.rfc} · ${if (issuer.current) "Activo" else "Histórico"}") },
                                enabled = !state.busy
                            )
                        }
                    }
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar") }
                    )
                    // Both date buttons only set dateFilter. The day is written into fromDate or
                    // toDate when the picker confirms, and it reaches the query on Aplicar.
                    OutlinedButton(onClick = { dateFilter = "from" }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.CalendarMonth, null)
                        Text(" Desde: ${fromDate.ifBlank { "Cualquier fecha" }}")
                    }
                    OutlinedButton(onClick = { dateFilter = "to" }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.CalendarMonth, null)
                        Text(" Hasta: ${toDate.ifBlank { "Cualquier fecha" }}")
                    }
                    // "Todas" is selected when the query has no state key. Choosing it sends
                    // state="all" rather than removing the key.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(
                            "all" to "Todas",
                            "draft" to "Borradores",
                            "open" to "Abiertas",
                            "in_payment" to "En proceso",
                            "paid" to "Pagadas",
                            "cancel" to "Canceladas"
                        ).forEach { (value, label) ->
                            FilterChip(
                                selected = (state.query["state"] ?: "all") == value,
                                onClick = { applyStateSelected(onQuery, state, value) },
                                label = { Text(label) },
                                enabled = !state.busy
                            )
                        }
                    }
                    Row {
                        FilterChip(selected = groupBy == "month", onClick = { groupBy = "month" }, label = { Text("Por mes") })
                        Spacer(Modifier.width(8.dp))
                        FilterChip(selected = groupBy == "customer", onClick = { groupBy = "customer" }, label = { Text("Por cliente") })
                    }
                    Row {
                        // Merges search, from and to over the current query, so issuer and state
                        // filters are kept. Blank dates are sent as empty strings, not removed.
                        Button(
                            onClick = { applyDateFilters(onQuery, state, searchState, fromDateState, toDateState) },
                            enabled = !state.busy
                        ) { Text("Aplicar") }
                        // Unlike Aplicar, Limpiar drops every query key, including issuer and
                        // state, and also clears the typed search and both dates. The grouping is
                        // left as it is.
                        TextButton(
                            onClick = { resetFilters(onQuery, searchState, fromDateState, toDateState) },
                            enabled = !state.busy
                        ) { Text("Limpiar") }
                    }
                }
                // Only rows from pages already loaded are grouped. More pages come through "Cargar
                // más".
                val rows = state.page?.items.orEmpty()
                // Kotlin's groupBy keeps keys in the order they are first met, so groups follow
                // the server's row order. In month mode the key is the first seven characters of
                // the ISO date, YYYY-MM. Rows with a blank date fall under the drafts label.
                rows.groupBy {
                    if (groupBy == "customer") it.customer else it.date.take(7).ifBlank { "Borradores sin validar" }
                }.forEach { (key, values) ->
                    Text(
                        if (groupBy == "month" && key.length == 7) "${key.takeLast(2)}/${key.take(4)}" else key,
                        color = docarPurple,
                        fontWeight = FontWeight.Bold
                    )
                    values.forEach { row ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !state.busy) { onSelect(row) }
                                .testTag("billing_row_" + row.id)
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.AutoMirrored.Filled.ReceiptLong, null, tint = billingColor(row.state))
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(row.number, fontWeight = FontWeight.Bold)
                                    Text(row.customer)
                                    if (row.issuerRfc.isNotBlank()) {
                                        Text("Emisor: ${row.issuerRfc}", style = MaterialTheme.typography.bodySmall)
                                    }
                                    Text(
                                        "${row.stateLabel} · ${row.serviceReference}",
                                        color = billingColor(row.state),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Text(billingMoney(row.total, row.currency), fontWeight = FontWeight.Bold)
                                    // The open balance is shown only for state "open". Other
                                    // states show the total alone.
                                    if (row.state == "open") Text("Saldo " + billingMoney(row.balance, row.currency))
                                }
                                Icon(Icons.Default.ChevronRight, "Abrir factura")
                            }
                        }
                    }
                }
                // Appears only when the page says more rows exist. It repeats the current query
                // with true through runQuery.
                if (state.page?.hasMore == true) {
                    OutlinedButton(
                        onClick = { runQuery(onQuery, state) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy
                    ) { Text("Cargar más") }
                }
                // Shown only once a page has loaded with no rows. While page is null, neither this
                // text nor any rows appear.
                if (state.page?.items?.isEmpty() == true) {
                    Text("No hay facturas con estos filtros. Puedes crear una desde un presupuesto guardado.")
                }
            } else {
                // The card background is the state's badge colour at 9% opacity, so every state
                // gets a faint tint of its own colour.
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = billingColor(invoice.state).copy(alpha = 0.09f))
                ) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                when (invoice.state) {
                                    "cancel" -> Icons.Default.Cancel
                                    "paid" -> Icons.Default.CheckCircle
                                    "in_payment" -> Icons.Default.Schedule
                                    else -> Icons.AutoMirrored.Filled.ReceiptLong
                                },
                                null,
                                tint = billingColor(invoice.state)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                invoice.stateLabel,
                                modifier = Modifier.testTag("billing_state"),
                                color = billingColor(invoice.state),
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Text(invoice.customer, style = MaterialTheme.typography.titleMedium)
                        Text("Emisor: ${invoice.issuer}", style = MaterialTheme.typography.bodySmall)
                        if (invoice.issuerRfc.isNotBlank()) {
                            Text("RFC: ${invoice.issuerRfc}", style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            billingMoney(invoice.total, invoice.currency),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineLarge
                        )
                        // Cancelled invoices show no balance line. Drafts label the amount "Por
                        // validar", since their balance is not yet a debt.
                        if (invoice.state != "cancel") {
                            Text(
                                (if (invoice.state == "draft") "Por validar" else "Saldo pendiente") + ": " +
                                    billingMoney(invoice.balance, invoice.currency),
                                modifier = Modifier.testTag("billing_balance"),
                                fontWeight = FontWeight.Bold
                            )
                        }
                        if (invoice.hasPartialPayments) Text("Con abonos", color = docarAmber, fontWeight = FontWeight.Bold)
                        if (invoice.state == "in_payment") {
                            Text(
                                "El saldo está cubierto, pero el banco debe confirmar el pago. No registres otro cobro.",
                                color = docarAmber
                            )
                        }
                        // In demo mode one fixed workflow hint replaces the hint for each state.
                        // "in_payment" and any unknown state share the bank reconciliation text.
                        Text(
                            if (invoice.demoEnabled) {
                                "Demostración: revisa → valida → prepara y confirma el CFDI de prueba. No registres cobros reales."
                            } else {
                                when (invoice.state) {
                                    "cancel" -> "Se conserva el documento y su motivo de cancelación."
                                    "open" -> "Factura validada. Registra únicamente los cobros recibidos."
                                    "paid" -> "Pago completo registrado en contabilidad."
                                    "draft" -> "1. Revisa → 2. Valida → 3. Registra los pagos"
                                    else -> "Conciliación bancaria pendiente en Soamin."
                                }
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The subtotal and tax rows are shown as the server sends them and are never
                // summed or checked against the total here.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Subtotal")
                    Text(billingMoney(invoice.subtotal, invoice.currency))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Impuestos")
                    Text(billingMoney(invoice.tax, invoice.currency))
                }
                // Which action buttons appear depends only on invoice.allowedActions from the
                // server, and each is also gated by enabled. Validate goes through the
                // confirmation dialog rather than straight to onAction.
                if ("validate" in invoice.allowedActions) {
                    Button(
                        onClick = { confirmation = "validate" },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_validate"),
                        enabled = enabled
                    ) { Text("Validar factura") }
                }
                // Opens BillingPaymentDialog with the open invoice. The "pay" action is sent only
                // from that dialog's save.
                if ("pay" in invoice.allowedActions) {
                    Button(
                        onClick = { payment = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_pay"),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = docarGreen)
                    ) { Text("Registrar pago") }
                }
                // Asks for the PDF through onPdf. When state.pdf is later set, BillingDialog opens
                // the preview.
                OutlinedButton(
                    onClick = onPdf,
                    modifier = Modifier.fillMaxWidth().testTag("billing_pdf"),
                    enabled = !state.busy
                ) { Text("Ver PDF") }
                Text("Estado fiscal", color = docarPurple, fontWeight = FontWeight.Bold)
                // The demo block adds the fixed demo receiver line and the demo actions. Prepare,
                // send and recover go through the confirmation dialog, so their payload gets
                // consent=true.
                if (invoice.demoEnabled) {
                    Text("DEMOSTRACIÓN · Sin validez fiscal · Sin cobro real", color = docarPurple, fontWeight = FontWeight.Bold)
                    Text(
                        "Efectivo · PUE · Público en general · S01 · Régimen 616",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (invoice.demoMessage.isNotBlank()) {
                        Text(invoice.demoMessage, modifier = Modifier.testTag("billing_demo_message"))
                    }
                    if ("demo_prepare" in invoice.allowedActions) {
                        Button(
                            onClick = { confirmation = "demo_prepare" },
                            modifier = Modifier.fillMaxWidth().testTag("billing_demo_prepare"),
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(containerColor = docarPurple)
                        ) { Text("Preparar CFDI de prueba") }
                    }
                    if ("demo_send" in invoice.allowedActions) {
                        Button(
                            onClick = { confirmation = "demo_send" },
                            modifier = Modifier.fillMaxWidth().testTag("billing_demo_send"),
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(containerColor = docarPurple)
                        ) { Text("Enviar CFDI de prueba") }
                    }
                    // The only demo action sent straight away, without confirmation, so its
                    // payload is empty and carries no consent flag.
                    if ("demo_status" in invoice.allowedActions) {
                        OutlinedButton(
                            onClick = { onAction("demo_status", emptyMap()) },
                            modifier = Modifier.fillMaxWidth().testTag("billing_demo_status"),
                            enabled = enabled
                        ) { Text("Consultar estado") }
                    }
                    if ("demo_recover" in invoice.allowedActions) {
                        Button(
                            onClick = { confirmation = "demo_recover" },
                            modifier = Modifier.fillMaxWidth().testTag("billing_demo_recover"),
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(containerColor = docarAmber)
                        ) { Text("Recuperar CFDI") }
                    }
                }
                // Any fiscal state other than the four listed, an empty one included, reads as an
                // unstamped internal document.
                Text(
                    when (invoice.fiscalState) {
                        "factura_correcta" -> "CFDI timbrado · ${invoice.uuid}"
                        "solicitud_rechazada" -> "Cancelación fiscal rechazada"
                        "factura_cancelada" -> "CFDI cancelado"
                        "solicitud_cancelar" -> "Cancelación fiscal solicitada"
                        else -> "Sin timbrar · documento administrativo interno"
                    },
                    modifier = Modifier.testTag("billing_fiscal_state")
                )
                OutlinedButton(onClick = { showFiscal = !showFiscal }, modifier = Modifier.fillMaxWidth()) {
                    Text("Requisitos fiscales")
                }
                // Blockers are listed only while the section is expanded. An empty list adds
                // nothing below the button.
                if (showFiscal) invoice.fiscalBlockers.forEach {
                    Text("• $it", style = MaterialTheme.typography.bodySmall)
                }
                Text("Relación del documento", fontWeight = FontWeight.Bold)
                Text(
                    "${invoice.serviceReference}\nPresupuesto v${invoice.quoteVersion} · ${invoice.sourceOrder}\nPedido contable: ${invoice.saleOrder}",
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { showLines = !showLines }) {
                    Text(if (showLines) "Ocultar conceptos" else "Ver conceptos")
                }
                // Each line shows quantity times unit price in the invoice's currency. The line
                // total is not computed here.
                if (showLines) invoice.lines.forEach { line ->
                    Text(
                        "${line.name}\n${line.quantity} × ${billingMoney(line.price, invoice.currency)}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text("Pagos registrados", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                if (invoice.payments.isEmpty()) {
                    Text("Todavía no se han registrado pagos.", style = MaterialTheme.typography.bodySmall)
                }
                // Payments use the invoice's currency for their amounts. A payment waiting on the
                // bank gets an amber note.
                invoice.payments.forEach { registered ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                "${registered.method} · ${billingMoney(registered.amount, invoice.currency)}",
                                fontWeight = FontWeight.Bold
                            )
                            Text("${registered.date} · ${registered.reference}", style = MaterialTheme.typography.bodySmall)
                            if (registered.bankPending) Text("Pendiente de conciliación bancaria", color = docarAmber)
                        }
                    }
                }
                TextButton(onClick = { showEvents = !showEvents }) { Text("Historial") }
                // The four known event actions get Spanish labels, and any other action key is
                // shown as it is.
                if (showEvents) invoice.events.forEach { event ->
                    val action = when (event.action) {
                        "validate" -> "Validación"
                        "cancel" -> "Cancelación"
                        "create" -> "Creación"
                        "pay" -> "Pago"
                        else -> event.action
                    }
                    Text("${event.date} · $action\n${event.detail}", style = MaterialTheme.typography.bodySmall)
                }
                if (invoice.cancellationReason.isNotBlank()) {
                    Text("Motivo: ${invoice.cancellationReason}", color = docarRed)
                }
                // Cancellation, like payment, opens its own dialog. Only the dialog's confirm,
                // with a reason, sends "cancel".
                if ("cancel" in invoice.allowedActions) {
                    TextButton(
                        onClick = { cancel = true },
                        modifier = Modifier.testTag("billing_cancel"),
                        enabled = enabled
                    ) { Text("Cancelar factura") }
                }
            }
        }
    }

    // The confirmed action carries what BillingConfirmButton adds: consent for "demo_" keys, and the
    // draft receiver and its use for "create". The confirmation is cleared before dispatch, so the
    // dialog closes.
    if (confirmation.isNotBlank()) AlertDialog(
        onDismissRequest = { confirmation = "" },
        confirmButton = { BillingConfirmButton(draftSelection, draftUseState, onAction, confirmationState) },
        dismissButton = { BillingCancelButton(confirmationState) },
        title = { BillingConfirmationTitle(confirmationState) },
        text = { BillingConfirmationHint(draftForm, state, confirmationState) }
    )
    // The candidate state lives inside this branch, so each opening starts with no candidate and
    // an empty form. Confirming copies the candidate into the draft receiver and its use.
    if (choosingCustomer && customerGateway != null) {
        val candidateJsonState = rememberSaveable { mutableStateOf<String?>(null) }
        val candidateFormJsonState = rememberSaveable { mutableStateOf<String?>(ApiClient.gson.toJson(CustomerForm())) }
        // Decoded again on each recomposition from the saved JSON. A null candidate means nothing
        // has been picked in this opening yet.
        val candidate = candidateJsonState.value?.let { ApiClient.gson.fromJson(it, CustomerSelection::class.java) }
        // A missing form JSON falls back to an empty CustomerForm, so the picker always has a form
        // to edit.
        val candidateForm = candidateFormJsonState.value?.let { ApiClient.gson.fromJson(it, CustomerForm::class.java) } ?: CustomerForm()
        Dialog(
            onDismissRequest = { choosingCustomer = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            ChooseReceiverSurface(
                candidate,
                draftCustomerState,
                candidateJsonState,
                draftFormState,
                candidateFormJsonState,
                draftUseState,
                candidateForm,
                choosingCustomerState,
                customerGateway,
                enabled
            )
        }
    }
    // The use is picked from the SAT catalog loaded above. Closing keeps the use already chosen.
    if (choosingUse) AlertDialog(
        onDismissRequest = { choosingUse = false },
        confirmButton = { ChooseUseDismissButton(choosingUseState) },
        title = { Text("Uso del CFDI") },
        text = { UseButtonsColumn(draftCatalogsState, draftUseState, choosingUseState) }
    )
    // Shown only with an open invoice. The dialog's confirm hands over its map as the "pay"
    // payload, after onPaymentSubmit has closed the dialog.
    if (payment && invoice != null) {
        BillingPaymentDialog(invoice, { payment = false }, onPaymentSubmit(onAction, paymentState))
    }
    // The picked day goes into fromDate or toDate according to dateFilter. Clearing dateFilter
    // afterwards closes the picker, which BillingFilterDateDialog does not do itself.
    if (dateFilter.isNotBlank()) BillingFilterDateDialog(
        { dateFilter = "" },
        { selected ->
            if (dateFilter == "from") fromDate = selected else toDate = selected
            dateFilter = ""
        }
    )
    if (cancel) {
        // Remembered inside the branch, so each opening of the cancel dialog starts with an empty
        // reason.
        val reason = rememberSaveable { mutableStateOf("") }
        // Confirm needs a trimmed reason of at least 10 characters and sends it trimmed. Unlike
        // the other actions, it adds no customer fields.
        AlertDialog(
            onDismissRequest = { cancel = false },
            confirmButton = { CancelConfirmButton(onAction, reason, cancelState) },
            dismissButton = { CancelDismissButton(cancelState) },
            title = { Text("Cancelar factura") },
            text = { CancelReasonContent(reason) }
        )
    }
}

// The billing screen's helpers. They cover the query updates for the filter
// fields, the confirmation title and hint texts, the confirm and cancel buttons,
// the candidate JSON state accessors, and the surface that wraps the receiver
// picker.
private fun applyIssuerCleared(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
) = onQuery(state.query - "issuer_company_id", false)

/**
 * Adding the pair replaces any issuer already in the query and keeps every other key, and the
 * first page is asked for again with false.
 */
private fun applyIssuerSelected(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    issuer: FiscalIssuer,
) = onQuery(state.query + ("issuer_company_id" to issuer.companyId.toString()), false)

/**
 * Replaces only the state key. "all" is sent as a value, not by removing the key.
 */
private fun applyStateSelected(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    key: String,
) = onQuery(state.query + ("state" to key), false)

/**
 * The three fields always overwrite their keys. For example, a query {state=paid} with the search
 * "abc" and both dates blank is sent as {state=paid, search=abc, from=, to=}.
 */
private fun applyDateFilters(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
    searchDelegate: MutableState<String>,
    fromDateDelegate: MutableState<String>,
    toDateDelegate: MutableState<String>,
) = onQuery(
    state.query + mapOf(
        "search" to searchDelegate.value,
        "from" to fromDateDelegate.value,
        "to" to toDateDelegate.value,
    ),
    false,
)

/**
 * Clears the local fields before sending the empty query, so the panel and the request agree once
 * the new page arrives.
 */
private fun resetFilters(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    searchDelegate: MutableState<String>,
    fromDateDelegate: MutableState<String>,
    toDateDelegate: MutableState<String>,
) {
    searchDelegate.value = ""
    fromDateDelegate.value = ""
    toDateDelegate.value = ""
    onQuery(emptyMap(), false)
}

/**
 * The only query sent with true. It repeats the current map unchanged for the next page.
 */
private fun runQuery(
    onQuery: (Map<String, String>, Boolean) -> Unit,
    state: BillingUiState,
) = onQuery(state.query, true)

/**
 * Any key not listed, "validate" included, gets the validation title, so a new confirmation key
 * needs its own case here and in the hint.
 */
@Composable
private fun BillingConfirmationTitle(confirmationDelegate: MutableState<String>) =
    Text(
        when (confirmationDelegate.value) {
            "create" -> "Crear borrador"
            "demo_prepare" -> "Revisar CFDI de prueba"
            "demo_authorize" -> "Autorizar pedido de prueba"
            "demo_recover" -> "Recuperar el mismo documento"
            "demo_send" -> "Confirmar timbrado de prueba"
            else -> "Validar factura"
        },
    )

@Composable
private fun BillingConfirmationHint(
    receiverForm: CustomerForm?,
    state: BillingUiState,
    confirmationDelegate: MutableState<String>,
) {
    val action = confirmationDelegate.value
    Text(
        when (action) {
            "create" -> {
                // Uses the receiver's legal name unless it is blank, and then its plain name. With
                // no form at all it uses the quote's customer, or nothing. For example, a form
                // with a blank legal name and the name "Taller Norte" shows "Taller Norte".
                val receiverName = receiverForm?.legalName?.ifBlank { receiverForm.name } ?: state.source?.customer.orEmpty()
                "Confirma que el cliente autorizó el presupuesto guardado y revisa a quién se factura: ${receiverName}. Se creará una factura relacionada al pedido; no se generará ningún CFDI."
            }

            "demo_prepare" ->
                "RFC de prueba XIA190128J61. Servicio de prueba: 100.00 + IVA 16.00 = 116.00 MXN. Público en general, S01, régimen 616, Efectivo y PUE. Se prepararán los datos, sin enviarlos aún al proveedor."

            "demo_authorize" ->
                "Se confirmará el pedido de venta del presupuesto guardado por 116.00 MXN. Todavía no se creará una factura ni se registrará un cobro."

            "demo_recover" ->
                "Docar autorizó una recuperación puntual. Se enviarán exactamente el mismo RFC, serie, folio y datos del intento original. El proveedor devuelve el XML existente si ya lo timbró. No se creará otra factura ni se registrará un cobro. Solo se permite una recuperación."

            "demo_send" ->
                "Enviar UNA solicitud al proveedor en modo de prueba. No tiene validez fiscal y no registra un cobro. Si se pierde la conexión, consulta el resultado; no crees otra factura."

            else ->
                "Se asignará el folio y se registrará la cuenta por cobrar en Soamin. Revisa cliente, conceptos, IVA y total antes de continuar."
        },
    )
}

/**
 * Renders the button only. What is sent is built in confirmBillingAction, from the values passed
 * in when the dialog was composed.
 */
@Composable
private fun BillingConfirmButton(
    receiver: CustomerSelection?,
    receiverUseDelegate: MutableState<String>,
    onAction: (String, Map<String, Any?>) -> Unit,
    confirmationDelegate: MutableState<String>,
) = TextButton(
    onClick = { confirmBillingAction(receiver, onAction, confirmationDelegate, receiverUseDelegate) },
    modifier = Modifier.testTag("billing_confirm"),
) { Text("Confirmar") }

private fun confirmBillingAction(
    receiver: CustomerSelection?,
    onAction: (String, Map<String, Any?>) -> Unit,
    confirmationDelegate: MutableState<String>,
    receiverUseDelegate: MutableState<String>,
) {
    // The key is read before it is cleared. Clearing it closes the dialog even if onAction later
    // fails.
    val action = confirmationDelegate.value
    confirmationDelegate.value = ""
    // Kept as a LinkedHashMap, so entries keep the order they are added in. "validate" ends up
    // with an empty map.
    val payload = linkedMapOf<String, Any?>()
    // Every key starting with "demo_" carries consent=true, since only a confirmed demo action
    // reaches this point. demo_status is sent elsewhere and never gets it.
    if (action.startsWith("demo_")) payload["consent"] = true
    // Receiver fields are added only for "create". With no selection and a blank use, even
    // "create" is sent with an empty map.
    if (action == "create") {
        receiver?.let { payload["receiver"] = it }
        if (receiverUseDelegate.value.isNotBlank()) payload["receiver_use"] = receiverUseDelegate.value
    }
    onAction(action, payload)
}

/**
 * Clearing the key closes the dialog and sends nothing.
 */
@Composable
private fun BillingCancelButton(confirmationDelegate: MutableState<String>) =
    TextButton(onClick = { confirmationDelegate.value = "" }) { Text("Cancelar") }

private fun readCandidateJson(candidateJsonDelegate: MutableState<String>): String =
    candidateJsonDelegate.value

private fun writeCandidateJson(
    candidateJsonDelegate: MutableState<String>,
    value: String,
) {
    candidateJsonDelegate.value = value
}

private fun readCandidateFormJson(candidateFormJsonDelegate: MutableState<String>): String =
    candidateFormJsonDelegate.value

private fun writeCandidateFormJson(
    candidateFormJsonDelegate: MutableState<String>,
    value: String,
) {
    candidateFormJsonDelegate.value = value
}

/**
 * Fills the whole window, since the dialog around it turns off the platform default width. Every
 * state object is passed through as it is, so ChooseReceiverScreen can write the draft receiver
 * and close the picker itself.
 */
@Composable
private fun ChooseReceiverSurface(
    candidate: CustomerSelection?,
    receiverJsonDelegate: MutableState<String?>,
    candidateJsonDelegate: MutableState<String?>,
    receiverFormJsonDelegate: MutableState<String?>,
    candidateFormJsonDelegate: MutableState<String?>,
    receiverUseDelegate: MutableState<String>,
    candidateForm: CustomerForm,
    chooseReceiverDelegate: MutableState<Boolean>,
    customerGateway: CustomerGateway,
    enabled: Boolean,
) = Surface(Modifier.fillMaxSize()) {
    ChooseReceiverScreen(
        candidate,
        receiverJsonDelegate,
        candidateJsonDelegate,
        receiverFormJsonDelegate,
        candidateFormJsonDelegate,
        receiverUseDelegate,
        candidateForm,
        chooseReceiverDelegate,
        customerGateway,
        enabled,
    )
}

/**
 * The list is capped at 420dp and scrolls beyond that. Tapping a use stores its code, not its
 * name, and closes the picker in the same click. An empty catalog shows no buttons.
 */
@Composable
private fun UseButtonsColumn(receiverCatalogs: MutableState<CustomerCatalogs>, receiverUse: MutableState<String>, chooseUse: MutableState<Boolean>) {
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        receiverCatalogs.value.uses.forEach { use ->
            TextButton(
                onClick = {
                    receiverUse.value = use.code
                    chooseUse.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("${use.code} · ${use.name}") }
        }
    }
}

/**
 * Closes the picker without touching receiverUse, so the use already chosen stays.
 */
@Composable
private fun ChooseUseDismissButton(chooseUse: MutableState<Boolean>) {
    TextButton(onClick = { chooseUse.value = false }) { Text("Cerrar") }
}

// Hides the payment dialog and forwards the entered payment data.
private fun onPaymentSubmit(onAction: (String, Map<String, Any?>) -> Unit, showPayment: MutableState<Boolean>): (Map<String, Any?>) -> Unit = { payload ->
    showPayment.value = false
    onAction("pay", payload)
}

@Composable
private fun CancelReasonContent(reason: MutableState<String>) {
    Column {
        Text("No se borrará el historial. Las facturas con pagos o CFDI requieren revisión contable/fiscal.")
        // Input is cut to 500 characters as it is typed, so the reason never grows longer.
        OutlinedTextField(value = reason.value, onValueChange = { reason.value = it.take(500) }, label = { Text("Motivo") }, modifier = Modifier.testTag("billing_cancel_reason"))
    }
}

/**
 * The reason must be at least 10 characters long after trimming, and the trimmed text is what gets
 * sent. For example, "  anulada  " trims to 7 characters and leaves the button disabled. The
 * dialog flag is cleared before onAction runs.
 */
@Composable
private fun CancelConfirmButton(onAction: (String, Map<String, Any?>) -> Unit, reason: MutableState<String>, showCancel: MutableState<Boolean>) {
    TextButton(
        onClick = { showCancel.value = false; onAction("cancel", mapOf("reason" to reason.value.trim())) },
        enabled = reason.value.trim().length >= 10
    ) { Text("Cancelar factura") }
}

@Composable
private fun CancelDismissButton(showCancel: MutableState<Boolean>) {
    TextButton(onClick = { showCancel.value = false }) { Text("Volver") }
}

/**
 * Confirm stays disabled until a day is picked. The picker's millis are read in UTC, so the same
 * calendar day comes back as ISO year-month-day text. The dialog closes only when the caller
 * clears its flag in onDate or in onClose.
 */
@Composable
internal fun BillingFilterDateDialog(onClose: () -> Unit, onDate: (String) -> Unit) {
    val picker = rememberDatePickerState()
    DatePickerDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = { picker.selectedDateMillis?.let { onDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) } }, enabled = picker.selectedDateMillis != null) { BillingFilterDateConfirmText() } }, dismissButton = { TextButton(onClose) { BillingFilterDateCancelText() } }) { DatePicker(picker) }
}

/**
 * Collects one payment and hands it to onSave as a map of amount, date, method id and reference.
 * It never closes itself, since the caller's onSave and onClose are expected to hide it.
 */
@Composable
internal fun BillingPaymentDialog(inv: BillingInvoice, onClose: () -> Unit, onSave: (Map<String, Any?>) -> Unit) {
    // Starts with the whole balance written with two decimals, so a balance of 116.0 starts as
    // "116.00".
    var amount by rememberSaveable { mutableStateOf(BigDecimal.valueOf(inv.balance).setScale(2).toPlainString()) }
    // Defaults to today, or to the invoice date when that is later
    var date by rememberSaveable { mutableStateOf(maxOf(LocalDate.now(), runCatching { LocalDate.parse(inv.date) }.getOrDefault(LocalDate.now())).toString()) }
    var reference by rememberSaveable { mutableStateOf("") }
    // Starts with no method, so saving stays off until a chip is chosen. The session overload
    // below, by contrast, preselects one.
    var methodId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Looked up again on each recomposition, so an id that is not among the invoice's methods
    // counts as no method.
    val method = inv.paymentMethods.firstOrNull { it.id == methodId }
    var showDate by remember { mutableStateOf(false) }
    // A comma is read as the decimal point, so "50,5" parses as 50.5. Text that does not parse
    // gives null.
    val value = amount.replace(',', '.').toBigDecimalOrNull()
    // Balance 116.00: "50,5" is valid, "0" is not above zero, "116.001" has three decimals, and
    // "120" exceeds the balance. A method must also be chosen.
    val valid = value != null && value > BigDecimal.ZERO && value <= BigDecimal.valueOf(inv.balance) && value.scale() <= 2 && method != null
    // Save sends the amount with the comma already turned into a dot, the ISO date, the chosen
    // method's id and the reference as typed, which may be empty. isError marks unreadable or
    // excessive amounts only. The clear box laid over the read-only date field takes taps and has
    // the button role, so a tap anywhere on the field opens the picker.
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(enabled = valid, onClick = { onSave(mapOf("amount" to amount.replace(',', '.'), "date" to date, "method" to method?.id, "reference" to reference)) }) { BillingPaymentSaveText() } }, dismissButton = { TextButton(onClose) { BillingPaymentCancelText() } }, title = { BillingPaymentTitleText() }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedTextField(amount, { amount = it }, label = { BillingPaymentAmountLabel() }, isError = value == null || value > BigDecimal.valueOf(inv.balance), modifier = Modifier.fillMaxWidth()); Box { BillingDropdownField(date, { showDate = true }, { BillingPaymentDateLabel(); Icon(emojiIcon("📅"), null) }, Modifier.fillMaxWidth()); Box(Modifier.matchParentSize().semantics { role = Role.Button }.clickable(onClick = { showDate = true })) }; BillingMethodSelectField(method, inv.paymentMethods) { methodId = it }; OutlinedTextField(reference, { reference = it }, label = { BillingPaymentReferenceLabel() }, modifier = Modifier.fillMaxWidth()) } })
    // The picker starts with no day selected. Confirming without a pick just closes it and leaves
    // the date unchanged.
    if (showDate) { val picker = rememberDatePickerState(); DatePickerDialog(onDismissRequest = { showDate = false }, confirmButton = { TextButton({ picker.selectedDateMillis?.let { date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }; showDate = false }) { BillingPaymentDateConfirmText() } }, dismissButton = { TextButton({ showDate = false }) { BillingPaymentDateCancelText() } }) { DatePicker(picker) } }
}

// The texts of the two dialogs above, worded as BillingPaymentDialog's session overload below
// words its own.
@Composable
private fun BillingFilterDateConfirmText() = Text("Seleccionar")

@Composable
private fun BillingFilterDateCancelText() = Text("Cancelar")

@Composable
private fun BillingPaymentTitleText() = Text("Registrar pago")

@Composable
private fun BillingPaymentAmountLabel() = Text("Monto pagado")

@Composable
private fun BillingPaymentDateLabel() = Text("Fecha")

@Composable
private fun BillingPaymentReferenceLabel() = Text("Referencia opcional")

@Composable
private fun BillingPaymentSaveText() = Text("Registrar")

@Composable
private fun BillingPaymentCancelText() = Text("Cancelar")

@Composable
private fun BillingPaymentDateConfirmText() = Text("Seleccionar")

@Composable
private fun BillingPaymentDateCancelText() = Text("Cancelar")

/**
 * A read-only field that shows value and opens a picker through onClick. The label's parts are
 * laid out in a row, so a text and an icon sit side by side.
 */
@Composable
private fun BillingDropdownField(value: String, onClick: () -> Unit, label: @Composable () -> Unit, modifier: Modifier) =
    OutlinedTextField(
        value = value,
        onValueChange = {},
        modifier = modifier.clickable(onClick = onClick),
        readOnly = true,
        label = { Row(verticalAlignment = Alignment.CenterVertically) { label() } }
    )

/** One chip per payment method of the invoice; picking one hands its id to onSelect. */
@Composable
private fun BillingMethodSelectField(method: BillingMethod?, methods: List<BillingMethod>, onSelect: (Long) -> Unit) {
    methods.forEach { item ->
        FilterChip(
            selected = item.id == method?.id,
            onClick = { onSelect(item.id) },
            label = { Text(item.name) },
            modifier = Modifier.testTag("billing_method_${item.code}")
        )
    }
}

/** The icon that stands for an emoji in a label; only the calendar is used. */
private fun emojiIcon(emoji: String): ImageVector = if (emoji == "📅") Icons.Default.CalendarMonth else Icons.Default.Info

/**
 * The invoice, its status and whether it is paid. The session payment dialog uses the invoice id
 * and paid as the key that resets all of its fields.
 */
data class PendingBillingStatus(
    val invoice: BillingInvoice,
    val status: String,
    val paid: Boolean,
)

/**
 * Records a payment through session.requireApi() from inside the dialog. On success it calls
 * onDone. On failure it stays open and reports the failure through session.show. The fields
 * restart empty whenever the invoice id or the paid flag of pending changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BillingPaymentDialog(
    pending: PendingBillingStatus,
    session: DocarSession,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val invoice = pending.invoice
    val methods = invoice.paymentMethods
    val amount = remember(pending.invoice.id, pending.paid) { mutableStateOf("") }
    val reference = remember(pending.invoice.id, pending.paid) { mutableStateOf("") }
    /**
     * Prefers the method flagged defaultMethod, then the first method. With no methods the id is
     * null and Registrar stays disabled.
     */
    val methodId = remember(pending.invoice.id, pending.paid) {
        mutableStateOf(methods.firstOrNull { it.defaultMethod }?.id ?: methods.firstOrNull()?.id)
    }
    /**
     * Today's ISO date, fixed when the key changes, so a dialog left open past midnight keeps its
     * first day.
     */
    val today = remember(pending.invoice.id, pending.paid) { LocalDate.now().toString() }
    val date = remember(pending.invoice.id, pending.paid) { mutableStateOf(today) }
    val showDate = remember(pending.invoice.id, pending.paid) { mutableStateOf(false) }
    /**
     * The text is trimmed and a comma is read as a dot, so " 50,25 " parses as 50.25. The number
     * of decimals is not limited here, unlike the other overload.
     */
    val parsed = amount.value.trim().replace(",", ".").toBigDecimalOrNull()
    val method = methods.firstOrNull { it.id == methodId.value }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Registrar pago") },
        text = {
            val focus = LocalFocusManager.current
            val keyboard = LocalSoftwareKeyboardController.current
            // Clears focus and hides the soft keyboard before acting on another control.
            val finishInput: () -> Unit = remember(focus, keyboard) {
                {
                    // Clearing focus with force first and then hiding the keyboard stops the
                    // keyboard from staying over the method rows or the date button that were just
                    // tapped.
                    focus.clearFocus(true)
                    keyboard?.hide()
                }
            }
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Saldo: " + billingMoney(invoice.balance, invoice.currency), fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.take(18) },
                    modifier = Modifier.testTag("billing_payment_amount"),
                    label = { Text("Monto pagado", color = Color.Black) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finishInput() }),
                    singleLine = true,
                )
                // With a balance of 116.00, entering 50 shows the partial-payment note, while 116
                // does not. Zero, unreadable text or more than the balance show no note.
                if (parsed != null && parsed > BigDecimal.ZERO && parsed < BigDecimal.valueOf(invoice.balance)) {
                    Text("Será un abono parcial. La factura seguirá abierta.", color = docarBlue)
                }
                // Both the whole row and its radio button select the method, and both close the
                // keyboard first.
                methods.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                finishInput()
                                methodId.value = item.id
                            }
                            .heightIn(min = 48.dp)
                            .testTag("billing_method_${item.code}"),
                    ) {
                        RadioButton(
                            selected = methodId.value == item.id,
                            onClick = {
                                finishInput()
                                methodId.value = item.id
                            },
                        )
                        Text(item.name)
                    }
                }
                // Shown only when the chosen method is marked bankPending.
                method?.takeIf { it.bankPending }?.let {
                    Text(
                        "Esta tarjeta requiere conciliación bancaria en Soamin antes de mostrar Pagada.",
                        color = docarAmber,
                    )
                }
                OutlinedButton(
                    onClick = {
                        finishInput()
                        showDate.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.CalendarMonth, contentDescription = null)
                    Text(" Fecha: ${date.value}")
                }
                OutlinedTextField(
                    value = reference.value,
                    onValueChange = { reference.value = it.take(120) },
                    label = { Text("Referencia opcional", color = Color.Black) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finishInput() }),
                    singleLine = true,
                )
                Text(
                    "Registra únicamente dinero recibido. No se enviará ningún CFDI o complemento de pago.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = methodId.value != null && parsed != null && parsed > BigDecimal.ZERO &&
                    parsed <= BigDecimal.valueOf(invoice.balance),
                onClick = {
                    scope.launch {
                        // onDone runs inside the same runCatching, so an exception thrown by it is
                        // also reported as a failure message.
                        runCatching {
                            session.requireApi().recordBillingPayment(
                                pending.invoice.id,
                                methodId.value!!,
                                date.value,
                                amount.value.trim().replace(",", "."),
                                reference.value.trim().ifEmpty { null },
                            )
                            onDone()
                        }.onFailure {
                            session.show(
                                when (DocarApiException().classifyApiFailure(it)) {
                                    ApiFailure.Authentication -> "Tu sesión venció. Inicia sesión de nuevo."
                                    ApiFailure.Network -> "Sin conexión."
                                    ApiFailure.Validation -> "Datos de pago incorrectos."
                                    ApiFailure.Server -> "Soamin no confirmó el pago."
                                },
                            )
                        }
                    }
                },
            ) { Text("Registrar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
    if (showDate.value) {
        // Starts at the current field's day as UTC midnight millis. If the text does not parse, it
        // starts at the current time.
        val state = rememberDatePickerState(runCatching { LocalDate.parse(date.value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrDefault(System.currentTimeMillis()))
        DatePickerDialog(
            onDismissRequest = { showDate.value = false },
            confirmButton = {
                TextButton(
                    enabled = state.selectedDateMillis != null,
                    onClick = {
                        date.value = Instant.ofEpochMilli(state.selectedDateMillis!!).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        showDate.value = false
                    },
                ) { Text("Seleccionar") }
            },
            dismissButton = { TextButton(onClick = { showDate.value = false }) { Text("Cancelar") } },
        ) { DatePicker(state) }
    }
}

/**
 * What BillingPaymentDialog's session overload records a payment through and shows its failures
 * with. requireApi() gives the part that calls the server, which is the session itself unless an
 * implementation says otherwise.
 */
internal interface DocarSession {
    fun requireApi(): DocarSession = this

    /**
     * Called with the date as ISO text, the amount as text with a dot for decimals, and a null
     * reference when the user typed none.
     */
    suspend fun recordBillingPayment(invoiceId: Long, methodId: Long, date: String, amount: String, reference: String?)

    fun show(message: String)
}

/** How a failed call reads to the user. */
internal enum class ApiFailure { Authentication, Network, Validation, Server }

/**
 * A call the server answered with an error status. classifyApiFailure sorts any failure: no
 * answer is Network, 401 is Authentication, another 4xx is Validation, and the rest is Server.
 */
internal class DocarApiException(val status: Int = 0, message: String? = null) : Exception(message) {
    /**
     * The IOException check comes first. Then, for example, a DocarApiException with status 422 is
     * Validation, while one with status 500, or with the default status 0, is Server, as is any
     * other Throwable.
     */
    fun classifyApiFailure(error: Throwable): ApiFailure = when {
        error is IOException -> ApiFailure.Network
        error is DocarApiException && error.status == 401 -> ApiFailure.Authentication
        error is DocarApiException && error.status in 400..499 -> ApiFailure.Validation
        else -> ApiFailure.Server
    }
}
