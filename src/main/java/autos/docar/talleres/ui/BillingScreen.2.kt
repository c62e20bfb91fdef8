package autos.docar.talleres.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarPurple
import autos.docar.talleres.ui.theme.docarRed
import kotlinx.coroutines.CancellationException

/**
 * Shows one of two layouts: with no open invoice, the quote card plus the filtered history list;
 * with an open invoice, its detail and actions. Dialogs are driven by the local flags declared
 * below.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BillingScreen(
    state: BillingUiState,
    onBack: () -> Unit,
    onQuery: (Map<String, String>, Boolean) -> Unit,
    onSelect: (BillingInvoice) -> Unit,
    onAction: (String, Map<String, Any>) -> Unit,
    onRetry: () -> Unit,
    onPdf: () -> Unit,
    customerGateway: CustomerGateway? = null,
    onCustomer: (() -> Unit)? = null
) {
    // Holds the action key awaiting confirmation, such as "create", "validate" or a "demo_" key.
    // An empty string means no dialog. On confirm the key is passed unchanged to onAction.
    var confirmation by remember { mutableStateOf("") }
    var payment by remember { mutableStateOf(false) }
    var cancel by remember { mutableStateOf(false) }
    var showFiscal by remember { mutableStateOf(false) }
    var showLines by remember { mutableStateOf(false) }
    var showEvents by remember { mutableStateOf(false) }
    // Filter inputs and grouping use rememberSaveable, so they survive recreation. Dialog and
    // expander flags use plain remember and reset.
    var filters by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    var fromDate by rememberSaveable { mutableStateOf("") }
    var toDate by rememberSaveable { mutableStateOf("") }
    // "from" or "to" picks which bound the date dialog fills. Blank means the dialog is closed.
    var dateFilter by remember { mutableStateOf("") }
    var groupBy by rememberSaveable { mutableStateOf("month") }

    val invoice = state.invoice
    // Actions that change data also wait out a pending operation. Navigation, refresh and filters
    // only check busy.
    val enabled = !state.busy && !state.pending
    val source = state.source
    // Kept as JSON strings so rememberSaveable can store them. Keying by quoteId drops the draft
    // when a different quote becomes the source.
    var draftCustomerJson by rememberSaveable(source?.quoteId) { mutableStateOf<String?>(null) }
    var draftFormJson by rememberSaveable(source?.quoteId) { mutableStateOf<String?>(null) }
    // A stored draft wins. Otherwise the quote's own contact id and revision are used, and with
    // neither, create sends no customer fields.
    val draftSelection = draftCustomerJson?.let {
        ApiClient.gson.fromJson(it, CustomerSelection::class.java)
    } ?: state.source?.customerContact?.let { CustomerSelection(it.id, it.revision) }
    val draftForm = draftFormJson?.let {
        ApiClient.gson.fromJson(it, CustomerForm::class.java)
    } ?: state.source?.customerContact?.data
    // Keyed also by the form's use, so a change in the draft form's use resets any hand-typed
    // value to that use, or to "" when absent.
    var draftUse by rememberSaveable(source?.quoteId, draftForm?.use) { mutableStateOf(draftForm?.use ?: "") }
    var choosingCustomer by rememberSaveable { mutableStateOf(false) }
    var choosingUse by remember { mutableStateOf(false) }
    var draftCatalogs by remember { mutableStateOf(CustomerCatalogs()) }
    // Loads the fiscal catalogs for the receiver pickers; failures keep the empty catalogs.
    LaunchedEffect(customerGateway, source?.quoteId) {
        if (customerGateway != null) {
            try {
                draftCatalogs = customerGateway.search("").catalogs
            } catch (e: Exception) {
                // Cancellation is rethrown so leaving the composition or a key change stops the
                // load instead of counting as a failure.
                if (e is CancellationException) throw e
            }
        }
    }

    // Disabled while busy, like the back icon, so back is not handled here during a request.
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
                Text(invoice?.number ?: "Presupuestos, facturas y cobros", style = MaterialTheme.typography.bodySmall)
            }
            // Reloads the current query from the start. The second argument is true only for
            // "Cargar más".
            IconButton(onClick = { onQuery(state.query, false) }, enabled = !state.busy) {
                Icon(Icons.Default.Refresh, "Actualizar")
            }
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            state.error?.let { Text(it, color = docarRed, modifier = Modifier.testTag("billing_error")) }
            // While an operation is pending, retry re-queries that same operation. Every mutating
            // button is disabled through enabled, so a payment cannot be sent twice.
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
            if (invoice == null) {
                state.source?.let { quote ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Presupuesto #${quote.quoteId}", fontWeight = FontWeight.Bold)
                            Text(
                                if (draftForm == null) "Sin receptor fiscal" else "Receptor fiscal listo",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The receiver picker needs a gateway. Without one, the quote's
                            // existing contact is the only source of a receiver.
                            if (customerGateway != null) OutlinedButton(
                                onClick = { choosingCustomer = true },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = enabled
                            ) { Text("Elegir receptor") }
                            OutlinedButton(
                                onClick = { choosingUse = true },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = enabled
                            ) { Text("Uso CFDI: ${draftUse.ifBlank { "sin definir" }}") }
                            onCustomer?.let { TextButton(onClick = it, enabled = enabled) { Text("Editar cliente") } }
                            // Creation goes through the confirmation dialog, which adds the draft
                            // receiver and use to the payload.
                            Button(
                                onClick = { confirmation = "create" },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = enabled
                            ) { Text("Crear factura") }
                        }
                    }
                }
                Text("Historial de facturas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                val total = state.page?.total ?: 0
                // Demo wording appears if the source quote or any loaded row is a demo, not only
                // the row being viewed.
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
                            onClick = { onQuery(state.query - "issuer_company_id", false) },
                            label = { Text("Todos") },
                            enabled = !state.busy
                        )
                        // Issuer ids are compared as strings because the query map holds strings
                        // only.
                        issuers.forEach { issuer ->
                            FilterChip(
                                selected = state.query["issuer_company_id"] == issuer.companyId.toString(),
                                onClick = { onQuery(state.query + ("issuer_company_id" to issuer.companyId.toString()), false) },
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
                    OutlinedButton(onClick = { dateFilter = "from" }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.CalendarMonth, null)
                        Text(" Desde: ${fromDate.ifBlank { "Cualquier fecha" }}")
                    }
                    OutlinedButton(onClick = { dateFilter = "to" }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.CalendarMonth, null)
                        Text(" Hasta: ${toDate.ifBlank { "Cualquier fecha" }}")
                    }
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
                                onClick = { onQuery(state.query + ("state" to value), false) },
                                label = { Text(label) },
                                enabled = !state.busy
                            )
                        }
                    }
                    Row {
                        // Grouping is applied locally to the loaded rows and is never sent in the
                        // query.
                        FilterChip(selected = groupBy == "month", onClick = { groupBy = "month" }, label = { Text("Por mes") })
                        Spacer(Modifier.width(8.dp))
                        FilterChip(selected = groupBy == "customer", onClick = { groupBy = "customer" }, label = { Text("Por cliente") })
                    }
                    Row {
                        // Merges over the current query, so issuer and state filters are kept.
                        // Blank dates are sent as empty strings, not removed.
                        Button(
                            onClick = {
                                onQuery(
                                    state.query + mapOf("search" to search.trim(), "date_from" to fromDate, "date_to" to toDate),
                                    false
                                )
                            },
                            enabled = !state.busy
                        ) { Text("Aplicar") }
                        // Sends an empty map, which drops the issuer and state filters too.
                        // Grouping and the filter panel stay as they are.
                        TextButton(
                            onClick = {
                                search = ""
                                fromDate = ""
                                toDate = ""
                                onQuery(emptyMap(), false)
                            },
                            enabled = !state.busy
                        ) { Text("Limpiar") }
                    }
                }
                val rows = state.page?.items.orEmpty()
                // Month keys are the first seven characters of the date, e.g. "YYYY-MM-DD" becomes
                // "YYYY-MM". Rows with a blank date go under the drafts heading. Groups keep the
                // order in which their first row appears.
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
                                    // The balance is shown only for open rows. Other states show
                                    // the total alone.
                                    if (row.state == "open") Text("Saldo " + billingMoney(row.balance, row.currency))
                                }
                                Icon(Icons.Default.ChevronRight, "Abrir factura")
                            }
                        }
                    }
                }
                // Passing true asks for the next page with the same query.
                if (state.page?.hasMore == true) {
                    OutlinedButton(
                        onClick = { onQuery(state.query, true) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy
                    ) { Text("Cargar más") }
                }
                // The empty message needs a loaded page. With no page yet, nothing is shown.
                if (state.page?.items?.isEmpty() == true) {
                    Text("No hay facturas con estos filtros. Puedes crear una desde un presupuesto guardado.")
                }
            } else {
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
                        // No balance line for cancelled invoices. For drafts the amount is
                        // labelled as still to be validated.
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
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Subtotal")
                    Text(billingMoney(invoice.subtotal, invoice.currency))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Impuestos")
                    Text(billingMoney(invoice.tax, invoice.currency))
                }
                // Action buttons follow the allowedActions list on the invoice. The screen does
                // not work them out from the state.
                if ("validate" in invoice.allowedActions) {
                    Button(
                        onClick = { confirmation = "validate" },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_validate"),
                        enabled = enabled
                    ) { Text("Validar factura") }
                }
                // Payment opens its own dialog instead of the generic confirmation.
                if ("pay" in invoice.allowedActions) {
                    Button(
                        onClick = { payment = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_pay"),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = docarGreen)
                    ) { Text("Registrar pago") }
                }
                OutlinedButton(
                    onClick = onPdf,
                    modifier = Modifier.fillMaxWidth().testTag("billing_pdf"),
                    enabled = !state.busy
                ) { Text("Ver PDF") }
                Text("Estado fiscal", color = docarPurple, fontWeight = FontWeight.Bold)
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
                    // The status query runs at once, without a confirmation.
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
                // Any fiscal state not listed, including an empty one, is shown as not stamped.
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
                // Blockers are listed only while the toggle is on. An empty list shows nothing
                // under the button.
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
                // Unmapped event actions are shown with their raw key.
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

    // Every confirmed action carries customer_id, customer_revision and use whenever a draft
    // selection exists, not only "create". Without one it sends an empty map. The confirmation is
    // cleared after dispatch, so the dialog closes.
    if (confirmation.isNotBlank()) AlertDialog(
        onDismissRequest = { confirmation = "" },
        confirmButton = {
            Button(onClick = {
                onAction(
                    confirmation,
                    draftSelection?.let { mapOf("customer_id" to it.id, "customer_revision" to it.revision, "use" to draftUse) }
                        ?: emptyMap()
                )
                confirmation = ""
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = { confirmation = "" }) { Text("Cancelar") } },
        title = {
            Text(
                when (confirmation) {
                    "validate" -> "Validar factura"
                    "demo_prepare" -> "Preparar CFDI de demostración"
                    "demo_send" -> "Enviar CFDI de demostración"
                    "demo_recover" -> "Recuperar CFDI pendiente"
                    else -> "Crear factura"
                }
            )
        },
        text = { Text("Revisa los datos antes de continuar. Esta acción se registrará en contabilidad.") }
    )
    // The candidate state lives inside this branch, so each opening starts with no candidate and
    // an empty form.
    if (choosingCustomer && customerGateway != null) {
        var candidateJson by rememberSaveable { mutableStateOf<String?>(null) }
        // An empty CustomerForm is serialized so the parse below never gets null input.
        var candidateFormJson by rememberSaveable { mutableStateOf(ApiClient.gson.toJson(CustomerForm())) }
        val candidate = candidateJson?.let { ApiClient.gson.fromJson(it, CustomerSelection::class.java) }
        val candidateForm = ApiClient.gson.fromJson(candidateFormJson, CustomerForm::class.java)
        Dialog(
            onDismissRequest = { choosingCustomer = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Receptor de la factura", fontWeight = FontWeight.Bold)
                    Text(if (candidate == null) "Sin cliente seleccionado" else "Cliente #${candidate.id}")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { choosingCustomer = false }) { Text("Cancelar") }
                        // Copies the candidate into the draft receiver and closes. Allowed only
                        // with a candidate and while no action is running or pending.
                        Button(
                            onClick = {
                                draftCustomerJson = candidateJson
                                draftFormJson = candidateFormJson
                                draftUse = candidateForm.use ?: draftUse
                                choosingCustomer = false
                            },
                            enabled = enabled && candidate != null
                        ) { Text("Usar cliente") }
                    }
                }
            }
        }
    }
    // The use is free text with no check. Closing keeps whatever was typed.
    if (choosingUse) AlertDialog(
        onDismissRequest = { choosingUse = false },
        confirmButton = { TextButton(onClick = { choosingUse = false }) { Text("Cerrar") } },
        title = { Text("Uso del CFDI") },
        text = {
            OutlinedTextField(
                value = draftUse,
                onValueChange = { draftUse = it },
                label = { Text("Uso CFDI") }
            )
        }
    )
    // Shown only with an open invoice. The dialog's confirm hands over its map as the "pay"
    // payload.
    if (payment && invoice != null) {
        BillingPaymentDialog(
            invoice,
            { payment = false },
            {
                // The flag is cleared before dispatch, so the dialog is gone on the next
                // recomposition whatever onAction does.
                payment = false
                onAction("pay", it)
            }
        )
    }
    // The picked value is written as given to whichever bound dateFilter names. Filtering only
    // happens on "Aplicar".
    if (dateFilter.isNotBlank()) BillingFilterDateDialog(
        { dateFilter = "" },
        { selected ->
            if (dateFilter == "from") fromDate = selected else toDate = selected
            dateFilter = ""
        }
    )
    if (cancel) {
        // Declared inside the branch, so the reason starts empty each time the dialog opens.
        var reason by rememberSaveable { mutableStateOf("") }
        // Confirm needs a non-blank reason and sends it trimmed. Unlike the other actions, it adds
        // no customer fields.
        AlertDialog(
            onDismissRequest = { cancel = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onAction("cancel", mapOf("reason" to reason.trim()))
                        cancel = false
                    },
                    enabled = reason.isNotBlank()
                ) { Text("Cancelar factura") }
            },
            dismissButton = { TextButton(onClick = { cancel = false }) { Text("Volver") } },
            title = { Text("Cancelar factura") },
            text = {
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text("Motivo") }
                )
            }
        )
    }
}
