package autos.docar.talleres.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.BillingMethod
import autos.docar.talleres.core.network.BillingSource
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.core.network.CustomerSelection
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.BillingViewModel
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.feature.dashboard.CustomerRepository
import autos.docar.talleres.ui.theme.docarAmber
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen
import autos.docar.talleres.ui.theme.docarPurple
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.delay

// Full-size content of the billing dialog.
@Composable
internal fun BillingDialogContent(
    billingState: () -> BillingUiState,
    model: BillingViewModel,
    customerServiceState: MutableState<Long?>,
    onDismiss: () -> Unit,
    customers: CustomerRepository?
) {
    Surface(Modifier.fillMaxSize()) {
        // Read once for rendering; the callbacks below call billingState() again so they act on
        // the state current when they fire, not on this snapshot.
        val state = billingState()
        val source = state.source
        // Customer contacts get the repository only when a source exists with contacts enabled;
        // selecting a customer without a source stores nothing.
        BillingScreen(
            state = state,
            // Going back first leaves the open invoice, then closes the dialog.
            onBack = {
                if (billingState().invoice != null) model.select(null) else onDismiss()
            },
            onQuery = model::load,
            onSelect = model::select,
            onAction = model::act,
            onRetry = model::retry,
            onPdf = model::pdf,
            customerGateway = if (source != null && source.customerContactsEnabled) customers else null,
            onCustomer = {
                billingState().source?.let { customerServiceState.value = it.serviceId }
            }
        )
    }
}

// Read and write helpers for the billing screen's remembered state values, plus a helper that
// runs the current query.
private fun getConfirmation(confirmation: MutableState<String>) = confirmation.value

private fun setConfirmation(confirmation: MutableState<String>, value: String) { confirmation.value = value }

private fun getShowPayment(showPayment: MutableState<Boolean>) = showPayment.value

private fun setShowPayment(showPayment: MutableState<Boolean>, value: Boolean) { showPayment.value = value }

private fun getShowCancel(showCancel: MutableState<Boolean>) = showCancel.value

private fun setShowCancel(showCancel: MutableState<Boolean>, value: Boolean) { showCancel.value = value }

private fun getShowFiscal(showFiscal: MutableState<Boolean>) = showFiscal.value

private fun setShowFiscal(showFiscal: MutableState<Boolean>, value: Boolean) { showFiscal.value = value }

private fun getShowLines(showLines: MutableState<Boolean>) = showLines.value

private fun setShowLines(showLines: MutableState<Boolean>, value: Boolean) { showLines.value = value }

private fun getShowEvents(showEvents: MutableState<Boolean>) = showEvents.value

private fun setShowEvents(showEvents: MutableState<Boolean>, value: Boolean) { showEvents.value = value }

private fun getFilters(filters: MutableState<Boolean>) = filters.value

private fun setFilters(filters: MutableState<Boolean>, value: Boolean) { filters.value = value }

private fun getSearch(search: MutableState<String>) = search.value

private fun setSearch(search: MutableState<String>, value: String) { search.value = value }

private fun getFromDate(fromDate: MutableState<String>) = fromDate.value

private fun setFromDate(fromDate: MutableState<String>, value: String) { fromDate.value = value }

private fun getToDate(toDate: MutableState<String>) = toDate.value

private fun setToDate(toDate: MutableState<String>, value: String) { toDate.value = value }

private fun getDateFilter(dateFilter: MutableState<String>) = dateFilter.value

private fun setDateFilter(dateFilter: MutableState<String>, value: String) { dateFilter.value = value }

private fun getGroupBy(groupBy: MutableState<String>) = groupBy.value

private fun setGroupBy(groupBy: MutableState<String>, value: String) { groupBy.value = value }

private fun getReceiverJson(receiverJson: MutableState<String>) = receiverJson.value

private fun setReceiverJson(receiverJson: MutableState<String>, value: String) { receiverJson.value = value }

private fun getReceiverFormJson(receiverFormJson: MutableState<String>) = receiverFormJson.value

private fun setReceiverFormJson(receiverFormJson: MutableState<String>, value: String) { receiverFormJson.value = value }

private fun getReceiverUse(receiverUse: MutableState<String>) = receiverUse.value

private fun setReceiverUse(receiverUse: MutableState<String>, value: String) { receiverUse.value = value }

private fun getChooseReceiver(chooseReceiver: MutableState<Boolean>) = chooseReceiver.value

private fun setChooseReceiver(chooseReceiver: MutableState<Boolean>, value: Boolean) { chooseReceiver.value = value }

private fun getChooseUse(chooseUse: MutableState<Boolean>) = chooseUse.value

private fun setChooseUse(chooseUse: MutableState<Boolean>, value: Boolean) { chooseUse.value = value }

private fun getReceiverCatalogs(receiverCatalogs: MutableState<CustomerCatalogs>) = receiverCatalogs.value

private fun setReceiverCatalogs(receiverCatalogs: MutableState<CustomerCatalogs>, value: CustomerCatalogs) { receiverCatalogs.value = value }

// Re-runs the state's current query without resetting it.
private fun runQuery(onQuery: (String, Boolean) -> Unit, state: BillingUiState) {
    onQuery(state.query["search"].orEmpty(), false)
}

@Composable
private fun SectionHeader(title: String, count: Int? = null) {
    Theme.Verdana {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = Metallic, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The count is hidden when null, and shown when it is 0.
            if (count != null) {
                Text("${count} registros", color = Dim, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun QueryRow(onQuery: (String, Boolean) -> Unit, state: BillingUiState, quickFilter: String? = null) {
    Theme.Verdana {
        // The draft and the date fields are keyed on the state's values, so they reset whenever
        // the state reports a new query or range. The text the user typed is then replaced.
        var draft by remember(state.query) { mutableStateOf(state.query["search"].orEmpty()) }
        var from by remember(state.from) { mutableStateOf(state.from) }
        var to by remember(state.to) { mutableStateOf(state.to) }
        // These selectors are remembered without keys. They survive new results and reset only
        // when QueryRow leaves the composition.
        var filters by remember { mutableStateOf(false) }
        var dateFilter by remember { mutableStateOf("invoice_date") }
        var groupBy by remember { mutableStateOf("none") }
        var pendingChange by remember { mutableStateOf<String?>(null) }
        // The signature joins every input with "|". For example, quickFilter null, draft " abc ",
        // empty dates and the default selectors give "null|abc|||invoice_date|none".
        fun querySignature(value: String) = "$quickFilter|${value.trim()}|$from|$to|$dateFilter|$groupBy"
        // The pending mark is cleared only when the state reports the same signature. Until then,
        // the debounce stays blocked.
        LaunchedEffect(state.signature) {
            if (state.signature == pendingChange) pendingChange = null
        }
        // This is a debounce. Any change to these keys cancels the running effect, including one
        // waiting in delay, and starts it again. A query only goes out after 700 ms with no edits.
        LaunchedEffect(draft, from, to, quickFilter, dateFilter, groupBy, pendingChange) {
            // While a request is marked pending, no automatic query is sent. When state.signature
            // catches up and pendingChange becomes null, this effect runs again because
            // pendingChange is one of its keys.
            if (pendingChange != null) return@LaunchedEffect
            // Both signatures share the same filter, date and grouping fields, so this early
            // return only passes when the trimmed draft differs from state.query. For example, "
            // abc " and "abc" give the same signature, so no query is sent.
            if (querySignature(draft) == querySignature(state.query["search"].orEmpty())) return@LaunchedEffect
            delay(700)
            // Mark the request as pending before calling onQuery, so the next run of this effect
            // does not send it a second time.
            pendingChange = querySignature(draft)
            onQuery(draft, false)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Submitting from the keyboard marks the request as pending first, so the debounce
                // does not repeat it.
                DarkInput(draft, { draft = it }, "RFC / DOCAR / Factura / Cliente / Payment ID", Modifier.weight(1f), onSearch = { pendingChange = querySignature(draft); onQuery(draft, false) })
                TextButton(onClick = { filters = !filters }, contentPadding = PaddingValues(horizontal = 6.dp)) { Text(if (filters) "Ocultar" else "Filtros", color = Metallic, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                // Clear sets pendingChange to "" rather than null. This blocks the debounce until
                // state.signature equals "".
                TextButton(onClick = { draft = ""; from = ""; to = ""; dateFilter = "invoice_date"; groupBy = "none"; pendingChange = ""; onQuery("", false) }, contentPadding = PaddingValues(horizontal = 6.dp)) { Text("Limpiar", color = DarkDim, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
            if (filters) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Below 360 dp the date inputs stack vertically. Otherwise they share one row.
                    val compact = maxWidth < 360.dp
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        SelectField("Tipo de fecha", mapOf("invoice_date" to "Fecha factura", "payment_date" to "Fecha pago"), dateFilter, { dateFilter = it }, Modifier.fillMaxWidth())
                        if (compact) {
                            DarkInput(from, { from = it }, title = "Desde", placeholder = "Ejemplo: 2026-01-01", modifier = Modifier.fillMaxWidth(), onSearch = { pendingChange = querySignature(draft); onQuery(draft, false) })
                            DarkInput(to, { to = it }, title = "Hasta", placeholder = "Ejemplo: 2026-12-31", modifier = Modifier.fillMaxWidth(), onSearch = { pendingChange = querySignature(draft); onQuery(draft, false) })
                        } else {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                DarkInput(from, { from = it }, title = "Desde", placeholder = "Ejemplo: 2026-01-01", modifier = Modifier.weight(1f), onSearch = { pendingChange = querySignature(draft); onQuery(draft, false) })
                                DarkInput(to, { to = it }, title = "Hasta", placeholder = "Ejemplo: 2026-12-31", modifier = Modifier.weight(1f), onSearch = { pendingChange = querySignature(draft); onQuery(draft, false) })
                            }
                        }
                        SelectField("Agrupar por", mapOf("none" to "Sin agrupar", "customer" to "Receptor", "status" to "Estado SAT"), groupBy, { groupBy = it }, Modifier.fillMaxWidth())
                    }
                }
                Theme.Verdana { Text("Prefacturas sin PUE exportan como pre-factura. PPD/REP requieren facturas Stripe emitidas.", color = DarkDim, fontSize = 11.sp) }
            }
        }
    }
}

@Composable
private fun StatsRow(stats: Map<String, Double>) {
    Theme.Verdana {
        // Campos leídos: total_amount o total, invoices o count, amount_paid, amount_due
        val total = stats["total_amount"] ?: stats["total"] ?: 0.0
        val paid = stats["amount_paid"] ?: 0.0
        val due = stats["amount_due"] ?: 0.0
        // The count is truncated toward zero, so 12.9 shows as "12".
        val count = (stats["invoices"] ?: stats["count"] ?: 0.0).toInt()
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusCard("Registros", count.toString(), Metallic, Modifier.weight(1f))
            // "%,.2f" uses the default locale. For 1234.5 it gives "$1,234.50" under an English
            // locale.
            StatusCard("Total", "$${"%,.2f".format(total)}", Metallic, Modifier.weight(1f))
            StatusCard("Cobrado", "$${"%,.2f".format(paid)}", Metallic, Modifier.weight(1f))
            StatusCard("Pendiente", "$${"%,.2f".format(due)}", DarkWarn, Modifier.weight(1f))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActionRow(actions: List<Pair<String, () -> Unit>>) {
    Theme.Verdana {
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
            val compact = maxWidth < 360.dp
            // Below 360 dp the buttons wrap at their own widths. Otherwise they share one row in
            // equal parts and are never wrapped.
            if (compact) {
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    actions.forEach { (label, onClick) ->
                        DarkButton(
                            text = label,
                            onClick = onClick,
                            modifier = Modifier,
                            compact = true,
                        )
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    actions.forEach { (label, onClick) ->
                        DarkButton(
                            text = label,
                            onClick = onClick,
                            modifier = Modifier.weight(1f),
                            compact = true,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusCard(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Theme.Verdana {
        Box(
            modifier.defaultMinSize(minHeight = 54.dp).clip(RoundedCornerShape(12.dp))
                .background(DarkCard).border(1.dp, DarkBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(label, color = Dim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A value may take up to two lines before it is cut. The label is limited to one.
                Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun DarkTable(title: String, rows: List<Map<String, String>>, selected: Map<String, String>?, onSelect: (Map<String, String>) -> Unit) {
    Theme.Verdana {
        // The columns shown are the first four distinct keys across all rows, in encounter order.
        // A key that appears in only some rows still becomes a column, and rows without it show
        // "-".
        val compact = rows.flatMap { it.keys }.distinct().take(4)
        // A row is selected when its map is equal to the selected one. Two rows with identical
        // contents are both highlighted.
        Column { SectionHeader(title, rows.size); rows.forEach { row -> DarkRow(row, row == selected, compact) { onSelect(row) } } }
    }
}

@Composable
private fun DarkDetailGrid(data: Map<String, String>?) {
    Theme.Verdana {
        if (data == null) {
            Text("Selecciona un registro", color = DarkDim, fontSize = 11.sp, modifier = Modifier.padding(8.dp))
        } else {
            Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                data.forEach { (key, value) ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Labels found in ACTION_KEYS replace the raw key. Other keys are shown as
                        // they are, with underscores turned into spaces.
                        Text(
                            ACTION_KEYS.getOrElse(key) { key }.replace("_", " "),
                            color = DarkDim,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(110.dp),
                        )
                        // Blank values show as "-" so the row keeps its height.
                        Text(value.ifBlank { "-" }, color = DarkText, fontSize = 11.sp, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
private fun DarkRow(row: Map<String, String>, selected: Boolean, keys: List<String>, onClick: () -> Unit) {
    Theme.Verdana {
        Column(
            Modifier.fillMaxWidth().background(if (selected) DarkCardAlt else DarkCard).border(1.dp, if (selected) Metallic else DarkBorder, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            keys.forEachIndexed { i, k ->
                if (i == 0) Text(row[k].orEmpty(), color = DarkText, fontWeight = FontWeight.Bold, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                else Text("${k.replace("_", " ")}: ${row[k].orEmpty().ifBlank { "-" }}", color = DarkDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun DarkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, compact: Boolean = false) {
    Theme.Verdana {
        // Altura fija para que los botones queden alineados entre sí.
        Box(
            modifier
                .height(if (compact) CompactButtonHeight else 66.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF1A1A1A), Color(0xFF050505))))
                .border(if (selected) 2.dp else 1.dp, if (selected) Metallic else DarkBorder, RoundedCornerShape(999.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (compact) 5.dp else 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = Metallic,
                fontWeight = FontWeight.Bold,
                fontSize = if (compact) 9.sp else 12.sp,
                lineHeight = if (compact) 10.sp else 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun SelectField(label: String, options: Map<String, String>, value: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // The expanded state is kept outside the theme wrapper and belongs to this field alone.
    var expanded by remember { mutableStateOf(false) }
    Theme.Verdana {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(label, color = Dim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box {
                // A value that is not among the options is shown as its raw key.
                DarkButton(options[value] ?: value, { expanded = true }, Modifier.fillMaxWidth())
                DropdownMenu(expanded, { expanded = false }, modifier = Modifier.background(DarkCard).border(1.dp, DarkBorder, RoundedCornerShape(12.dp)).widthIn(max = 280.dp)) {
                    options.forEach { (item, itemLabel) ->
                        Theme.Verdana { Text(itemLabel, color = DarkText, modifier = Modifier.padding(vertical = 8.dp).padding(horizontal = 6.dp).clickable { onSelect(item); expanded = false }) }
                    }
                }
            }
        }
    }
}

// The Verdana design's theme, palette and input, and the state fields it reads: from, to and
// signature are what the state's query holds.
private object Theme {
    /** Android has no Verdana; its sans-serif stands in. */
    @Composable
    fun Verdana(content: @Composable () -> Unit) =
        ProvideTextStyle(LocalTextStyle.current.copy(fontFamily = FontFamily.SansSerif), content)
}

private val Metallic = Color(0xFFC9CED6)
private val Dim = Color(0xFF9AA0A6)
private val DarkDim = Color(0xFF6B7075)
private val DarkBorder = Color(0xFF2B2B2B)
private val DarkCard = Color(0xFF111111)
private val DarkCardAlt = Color(0xFF1C1C1C)
private val DarkText = Color(0xFFE8EAED)
private val DarkWarn = Color(0xFFF2B24C)
private val CompactButtonHeight = 34.dp

/** Labels for the detail grid's keys, as the invoice history words its actions. */
private val ACTION_KEYS = mapOf("validate" to "Validación", "cancel" to "Cancelación", "create" to "Creación", "pay" to "Pago")

/** A one-line dark field; the keyboard's search key runs onSearch. */
@Composable
private fun DarkInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    onSearch: () -> Unit = {},
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    textStyle = LocalTextStyle.current.copy(color = DarkText, fontSize = 12.sp),
    label = if (title == null) null else { { Text(title, color = Dim, fontSize = 11.sp) } },
    placeholder = { Text(placeholder, color = DarkDim, fontSize = 11.sp) },
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    singleLine = true,
)

private val BillingUiState.from: String get() = query["from"].orEmpty()

private val BillingUiState.to: String get() = query["to"].orEmpty()

/** The applied query in QueryRow's signature form: no quick filter, invoice dates, no grouping. */
private val BillingUiState.signature: String
    get() = "null|${query["search"].orEmpty().trim()}|$from|$to|invoice_date|none"

// Body of the billing card: summary of the saved quote, the invoice receiver section
// and the controls that start the invoice draft.
@Composable
internal fun ColumnScope.BillingCardContent(
    source: BillingSource,
    enabled: Boolean,
    customerGateway: CustomerGateway?,
    receiverForm: CustomerForm?,
    onCustomer: (() -> Unit)?,
    chooseReceiver: MutableState<Boolean>,
    state: BillingUiState,
    confirmation: MutableState<String>,
    receiverCatalogs: MutableState<CustomerCatalogs>,
    chooseUse: MutableState<Boolean>,
    receiverUse: MutableState<String>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(source.reference, color = docarBlue, fontWeight = FontWeight.Bold)
        Text(source.customer)
        Text(
            "Presupuesto guardado · versión ${source.version}",
        )
        Text(
            billingMoney(source.total, source.currency),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(source.notice, style = MaterialTheme.typography.bodySmall)
        if (source.demoEnabled) {
            Text(
                "DEMOSTRACIÓN · Sin validez fiscal",
                color = docarPurple,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Presupuesto → Pedido autorizado → Borrador → Validación → CFDI de prueba",
                style = MaterialTheme.typography.bodySmall,
            )
            // An order in state "sale" counts as authorized. Otherwise authorization is offered
            // only for a saved quote with a positive total.
            if (source.orderState == "sale") {
                Text(
                    "Pedido autorizado: ${source.orderName}",
                    modifier = Modifier.testTag("billing_order_authorized"),
                    color = docarGreen,
                )
            } else if (source.quoteId > 0L && source.total > 0.0) {
                Button(
                    onClick = { confirmation.value = "demo_authorize" },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().testTag("billing_demo_authorize"),
                ) { Text("Autorizar pedido de demostración") }
            }
        }
        // The whole receiver section depends on the gateway; without it the card shows only the
        // quote and the create control.
        if (customerGateway != null) {
            HorizontalDivider()
            Text("Receptor de la factura", color = docarBlue, fontWeight = FontWeight.Bold)
            Text(
                receiverForm?.legalName?.ifBlank { null } ?: receiverForm?.name ?: source.customer,
                modifier = Modifier.testTag("billing_receiver_name"),
            )
            receiverForm?.let { f ->
                CustomerFiscalStatus(f)
            }
            if (onCustomer != null) {
                OutlinedButton(
                    onClick = onCustomer,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().testTag("billing_customer_data"),
                ) { Text("Actualizar datos del cliente") }
            }
            TextButton(
                onClick = { chooseReceiver.value = true },
                enabled = enabled,
                modifier = Modifier.testTag("billing_other_receiver"),
            ) { Text("Otro receptor ya registrado") }
            OutlinedButton(
                onClick = { chooseUse.value = true },
                enabled = enabled && receiverCatalogs.value.uses.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("billing_receiver_use"),
            ) {
                // Matches the selected code against the loaded catalog. A code missing from the
                // catalog, or an empty selection, shows the prompt to complete it rather than a
                // stale code.
                val use = receiverCatalogs.value.uses.firstOrNull { it.code == receiverUse.value }
                Text(if (use == null) "Uso CFDI: completar antes de timbrar" else "Uso CFDI: ${use.code} · ${use.name}")
            }
            Text(
                "Confirma el uso para esta factura. No cambia los datos del propietario ni los documentos anteriores.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (source.canCreate) {
            Button(
                onClick = { confirmation.value = "create" },
                enabled = enabled && state.page != null && source.quoteId > 0 && source.total > 0,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("billing_create"),
            ) { Text("Crear borrador de factura") }
        } else {
            // When creation is not allowed, the blocker reason replaces the button.
            Text(source.createBlocker, color = docarBlue)
        }
    }
}

/** Whether the receiver's form has what a CFDI needs, as the contacts' fiscal status words it. */
@Composable
private fun CustomerFiscalStatus(form: CustomerForm) =
    Text(
        if (form.fiscalComplete()) "Datos fiscales completos" else "Datos fiscales pendientes",
        color = if (form.fiscalComplete()) docarGreen else docarAmber,
        style = MaterialTheme.typography.bodySmall,
    )

// Lets the user pick the billing receiver; the picked contact is kept as JSON in the
// candidate state and copied into the receiver state once confirmed.
@Composable
internal fun ChooseReceiverScreen(
    candidate: CustomerSelection?,
    receiverJson: MutableState<String?>,
    candidateJson: MutableState<String?>,
    receiverFormJson: MutableState<String?>,
    candidateFormJson: MutableState<String?>,
    receiverUse: MutableState<String>,
    candidateForm: CustomerForm,
    chooseReceiver: MutableState<Boolean>,
    customerGateway: CustomerGateway,
    enabled: Boolean,
) {
    // Enabling depends on the candidate parameter, not on candidateJson, so the button follows
    // what the caller passes in.
    val canUse = candidate != null
    Column(
        modifier = Modifier
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "¿A quién se factura?",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "El propietario del vehículo y el servicio se conservarán.",
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives the picker all the height left over, so the picker scrolls and the
        // buttons below stay visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // A cleared selection stores null, but the form is always serialized, even when it is
            // empty.
            CustomerContactPicker(
                gateway = customerGateway,
                currentContact = candidate,
                initialForm = candidateForm,
                enabled = enabled,
                onChange = { selection, form ->
                    candidateJson.value = selection?.let { ApiClient.gson.toJson(it) }
                    candidateFormJson.value = ApiClient.gson.toJson(form)
                },
            )
        }
        // Confirming copies the candidate JSON strings into the receiver states exactly as they
        // are, so a null candidate selection becomes a null receiver. The use value comes from the
        // candidateForm parameter, not from the last form serialized in onChange.
        Button(
            onClick = {
                receiverJson.value = candidateJson.value
                receiverFormJson.value = candidateFormJson.value
                receiverUse.value = candidateForm.use
                chooseReceiver.value = false
            },
            enabled = canUse,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("billing_use_receiver"),
        ) {
            Text("Usar este contacto")
        }
        // Cancel only sets chooseReceiver and leaves every receiver state unchanged.
        TextButton(
            onClick = { chooseReceiver.value = false },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Cancelar")
        }
    }
}

@Composable
internal fun BillingPaymentSaveButton(
    onSave: (Map<String, Any>) -> Unit,
    date: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    selectedMethod: BillingMethod?,
    canPay: Boolean
) {
    // The save lambda calls requireNotNull on selectedMethod, which throws if no method is chosen.
    // Callers must keep canPay false whenever selectedMethod is null. A decimal comma is turned
    // into a dot, so "12,50" is sent as "12.50", and surrounding spaces are trimmed from the
    // reference.
    TextButton(
        onClick = {
            onSave(
                mapOf(
                    "amount" to amount.value.replace(',', '.'),
                    "date" to date.value,
                    "journal_id" to requireNotNull(selectedMethod).id,
                    "reference" to reference.value.trim()
                )
            )
        },
        modifier = Modifier.testTag("billing_payment_save"),
        enabled = canPay
    ) { Text("Registrar pago") }
}

@Composable
internal fun BillingPaymentCancelButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Cancelar") }
}

@Composable
internal fun BillingPaymentDateConfirmButton(date: MutableState<String>, pickerState: DatePickerState, showDatePicker: MutableState<Boolean>) {
    // The picker's millis are read in UTC so the chosen day is kept; reading them in a zone west
    // of UTC would shift the result to the previous day. The date is stored as ISO text such as
    // "2024-03-05". With no selection the date is left unchanged, but the picker still closes.
    TextButton(
        onClick = {
            val millis = pickerState.selectedDateMillis
            if (millis != null) date.value = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
            showDatePicker.value = false
        }
    ) { Text("OK") }
}

@Composable
internal fun BillingPaymentDateDismissButton(showDatePicker: MutableState<Boolean>) {
    TextButton(onClick = { showDatePicker.value = false }) { Text("Cancelar") }
}

@Composable
internal fun ColumnScope.BillingPaymentDatePicker(pickerState: DatePickerState) {
    DatePicker(state = pickerState)
}

// Re-invokes the screen with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingScreen(
    state: BillingUiState,
    onClose: () -> Unit,
    onFilter: (Map<String, String>, Boolean) -> Unit,
    onDate: (BillingInvoice) -> Unit,
    onSave: (String, Map<String, Any?>) -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    customerGateway: CustomerGateway?,
    onChanged: (() -> Unit)?
) {
    BillingScreen(state, onClose, onFilter, onDate, onSave, onRefresh, onAdd, customerGateway, onChanged)
}

// Re-invokes the payment dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingPaymentDialog(
    invoice: BillingInvoice,
    onClose: () -> Unit,
    onSave: (Map<String, Any?>) -> Unit
) {
    BillingPaymentDialog(invoice, onClose, onSave)
}

// Re-invokes the filter date dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingFilterDateDialog(onClose: () -> Unit, onDate: (String) -> Unit) {
    BillingFilterDateDialog(onClose, onDate)
}

// Re-invokes the billing dialog with the same arguments when its scope is recomposed.
@Composable
internal fun RestartBillingDialog(serviceId: Long?, onClose: () -> Unit) {
    BillingDialog(serviceId, onClose)
}
