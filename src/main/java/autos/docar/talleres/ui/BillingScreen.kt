package autos.docar.talleres.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.feature.dashboard.BillingViewModel
import autos.docar.talleres.feature.dashboard.CustomerRepository
import autos.docar.talleres.feature.dashboard.WorkshopEvidenceOpen
import autos.docar.talleres.ui.theme.DocarAmber
import autos.docar.talleres.ui.theme.DocarBlue
import autos.docar.talleres.ui.theme.DocarGreen
import autos.docar.talleres.ui.theme.DocarRed
import java.text.NumberFormat
import java.util.Locale

/**
 * Formats with the es-MX number format and exactly two decimals, then appends the currency code
 * unchanged. For example, 1234.5 with "MXN" gives "1,234.50 MXN".
 */
private fun Double.billingMoney(currency: String): String {
    val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-MX")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    return "${formatter.format(this)} $currency"
}

/**
 * Maps a payment-state string to a badge colour. Any state not listed here, including an empty
 * string, falls back to a neutral grey.
 */
private fun String.billingColor(): Color =
    when (this) {
        "paid" -> DocarGreen
        "in_payment" -> DocarAmber
        "open" -> DocarBlue
        "cancel" -> DocarRed
        else -> Color(0xFF58677D)
    }

@Composable
fun BillingDialog(
    serviceId: Long?,
    onClose: () -> Unit,
) {
    // viewModel() returns the instance held by the enclosing ViewModelStoreOwner, not one tied to
    // this dialog. Its state can outlive a close and reopen, which is why open(serviceId) is
    // called on launch.
    val model: BillingViewModel = viewModel()
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val customerRepository = remember(context) { CustomerRepository(context) }
    // Holds the service id whose customer dialog is showing, and null when none is.
    // rememberSaveable keeps the picker open across configuration changes.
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

    // Keyed on serviceId, so open() runs once per id and again only when the id changes, not on
    // every recomposition.
    LaunchedEffect(serviceId) { model.open(serviceId) }

    Dialog(
        onDismissRequest = { if (!state.busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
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
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, null, tint = Color.White) }
                }

                // weight(1f) gives the body the height left below the header. The body then
                // scrolls inside that height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(18.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // While billing is required, the whole billing flow is replaced by a locked
                    // notice. No sale, payment or send actions are reachable.
                    if (state.billingRequired) {
                        Column(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Surface(
                                modifier = Modifier.padding(28.dp),
                                shape = RoundedCornerShape(24.dp),
                                color = DocarColors.SurfaceVariant,
                            ) {
                                Column(
                                    modifier = Modifier.padding(22.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Icon(Icons.Default.Lock, null, tint = DocarColors.Primary)
                                    Text("Paso bloqueado", fontWeight = FontWeight.Black)
                                    Text(
                                        "Repara y confirma la calidad de todos los ítems para generar la factura.",
                                        color = DocarColors.OnSurfaceMuted,
                                    )
                                }
                            }
                        }
                    } else {
                        state.error?.let {
                            Text(it, color = DocarColors.Error)
                            // The customer shortcut appears only when the error text contains
                            // "Asigna cliente", no sale exists yet, and a service id is known.
                            // Rewording that error on the other side hides the button.
                            if (serviceId != null && state.sale == null && it.contains("Asigna cliente")) {
                                OutlinedButton(
                                    onClick = { customerPicker.value = serviceId },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(16.dp),
                                ) {
                                    Text("Cambiar cliente", fontWeight = FontWeight.ExtraBold)
                                }
                            }
                        }
                        state.message?.let { Text(it, color = DocarColors.Primary) }
                        // The loading indicator does not hide an existing sale, so sale content
                        // and the spinner can show together.
                        if (state.loading) DocarEmpty(true, "Cargando facturación...")

                        // The receivable summary and the generate button appear only when there is
                        // no sale and nothing is loading. This keeps a second sale from being
                        // requested while the first one loads.
                        if (state.sale == null && !state.loading) {
                            Surface(shape = RoundedCornerShape(24.dp), color = DocarRed) {
                                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("Cuenta por cobrar", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                    Text(state.receivable.balance.billingMoney(state.receivable.currency), color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Black)
                                    Text("Impuestos: ${state.receivable.taxes.billingMoney(state.receivable.currency)}", color = Color.White.copy(alpha = 0.9f), fontWeight = FontWeight.Bold)
                                }
                            }
                            Button(
                                onClick = { model.generateSale(serviceId) },
                                enabled = !state.busy,
                                colors = ButtonDefaults.buttonColors(containerColor = DocarColors.Primary),
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                            ) {
                                Text(if (state.busy) "Generando..." else "Generar cuenta por cobrar", fontWeight = FontWeight.Black)
                            }
                        }

                        state.sale?.let { sale ->
                            state.invoice?.previewData()?.let { evidence ->
                                InfoCard(Icons.Default.FactCheck) {
                                    Text(
                                        "Vista previa interna",
                                        fontWeight = FontWeight.Black,
                                        fontSize = 16.sp,
                                    )
                                    Text(
                                        "Documento administrativo con formato de factura. No contiene datos CFDI ni se entrega como comprobante fiscal.",
                                        color = DocarColors.OnSurfaceMuted,
                                        fontSize = 12.sp,
                                    )
                                    WorkshopEvidenceThumbnail(
                                        evidence = evidence,
                                        onClick = { model.openPdf(evidence) },
                                        modifier = Modifier.fillMaxWidth().height(190.dp),
                                    )
                                    Button(
                                        onClick = { model.openPdf(evidence) },
                                        enabled = !state.busy,
                                        modifier = Modifier.fillMaxWidth().height(50.dp),
                                        shape = RoundedCornerShape(16.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = DocarColors.Primary,
                                        ),
                                    ) {
                                        Icon(Icons.Default.FactCheck, null)
                                        Spacer(Modifier.width(8.dp))
                                        Text("Abrir factura PDF", fontWeight = FontWeight.Black)
                                    }
                                }
                            }
                            InfoCard(Icons.Default.Payments) {
                                Text(sale.label, fontWeight = FontWeight.Black, fontSize = 18.sp)
                                Text(sale.reference, color = DocarColors.OnSurfaceMuted)
                                DashboardInfoRow("Cobrado", sale.paidAmount.billingMoney(sale.currency))
                                DashboardInfoRow("Impuestos", sale.taxes.billingMoney(sale.currency))
                                DashboardInfoRow("Total", sale.total.billingMoney(sale.currency))
                                DashboardInfoRow("Saldo", sale.balance.billingMoney(sale.currency))
                                Text(
                                    sale.paymentState.replace('_', ' '),
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center,
                                    color = Color.White,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                            InfoCard(Icons.Default.CreditCard) {
                                Text("Nuevo cobro", fontWeight = FontWeight.Black)
                                // A zero amount shows as an empty field, and unparseable input
                                // becomes 0.0, which clears the field. The text always round-trips
                                // through Double, so "1.50" is shown back as "1.5".
                                OutlinedTextField(
                                    value = if (state.paymentDraft.amount == 0.0) "" else state.paymentDraft.amount.toString(),
                                    onValueChange = { value ->
                                        model.updatePaymentDraft { it.copy(amount = value.toDoubleOrNull() ?: 0.0) }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Monto") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = state.paymentDraft.reference,
                                    onValueChange = { value -> model.updatePaymentDraft { it.copy(reference = value) } },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Referencia opcional") },
                                    singleLine = true,
                                )
                                DocarLabeled("Tipo de pago") {
                                    // Choosing "full" prefills the amount with the current sale
                                    // balance. Any other type keeps the amount already typed. If
                                    // the sale is gone, the draft amount is kept.
                                    DocarChipGroup(BillingPaymentTypes.map { it.second }, state.paymentDraft.type) { selected ->
                                        model.updatePaymentDraft { draft ->
                                            draft.copy(type = selected, amount = if (selected == "full") state.sale?.balance ?: draft.amount else draft.amount)
                                        }
                                    }
                                }
                                DocarLabeled("Método") {
                                    DocarChipGroup(BillingPaymentMethods.map { it.second }, state.paymentDraft.method) { selected ->
                                        model.updatePaymentDraft { it.copy(method = selected) }
                                    }
                                }
                                // The payment-method field exists only for "card". Switching away
                                // hides it, but any value already typed stays in the draft.
                                if (state.paymentDraft.method == "card") {
                                    OutlinedTextField(
                                        value = state.paymentDraft.paymentMethod,
                                        onValueChange = { value -> model.updatePaymentDraft { it.copy(paymentMethod = value) } },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Método de pago (requerido para tarjeta)") },
                                        singleLine = true,
                                    )
                                }
                                // Payment is blocked once the balance reaches zero or below, as
                                // well as while busy.
                                Button(
                                    onClick = { model.pay(serviceId) },
                                    enabled = !state.busy && sale.balance > 0.0,
                                    colors = ButtonDefaults.buttonColors(containerColor = DocarColors.Primary),
                                    modifier = Modifier.fillMaxWidth().height(52.dp),
                                ) {
                                    Text(if (state.busy) "Procesando..." else "Aplicar cobro", fontWeight = FontWeight.Black)
                                }
                            }
                            Text("Pagos aplicados", fontWeight = FontWeight.Black)
                            // The empty message needs both an empty payments list and no deposited
                            // amount. A deposit with no listed payments shows the header and
                            // nothing under it.
                            if (sale.payments.isEmpty() && sale.depositedAmount <= 0.0) {
                                Text("No hay pagos registrados", color = DocarColors.OnSurfaceMuted)
                            } else {
                                sale.payments.forEach { payment ->
                                    Surface(
                                        shape = RoundedCornerShape(18.dp),
                                        color = DocarColors.SurfaceVariant,
                                    ) {
                                        Column(Modifier.fillMaxWidth().padding(14.dp)) {
                                            Text(payment.reference, fontWeight = FontWeight.Black)
                                            Text("${payment.amount.billingMoney(sale.currency)} · ${payment.paymentType} · ${payment.status}", color = DocarColors.OnSurfaceMuted)
                                            payment.date?.let { Text(it, color = DocarColors.OnSurfaceMuted, fontSize = 12.sp) }
                                        }
                                    }
                                }
                            }
                            // Once a WhatsApp link exists, it is shown as a card. The send button
                            // below is then disabled, so only one link is produced per loaded
                            // state.
                            if (state.whatsappLink != null) {
                                WhatsAppDocumentLinkCard(
                                    link = state.whatsappLink!!,
                                    jobTitle = sale.label,
                                    customerPhone = sale.customerPhone,
                                )
                            }
                            Button(
                                onClick = { model.send(serviceId) },
                                enabled = !state.busy && state.whatsappLink == null,
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                            ) {
                                Icon(Icons.Default.Send, null)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    when {
                                        state.whatsappLink != null -> "Link de WhatsApp generado"
                                        state.busy -> "Enviando..."
                                        else -> "Enviar por WhatsApp"
                                    },
                                    fontWeight = FontWeight.Black,
                                )
                            }
                            // Closing the service is offered only when the sale's payment state is
                            // exactly "paid".
                            if (sale.paymentState == "paid") {
                                Button(
                                    onClick = { model.closeService(serviceId) },
                                    enabled = !state.busy,
                                    colors = ButtonDefaults.buttonColors(containerColor = DocarColors.DarkGradientEnd),
                                    modifier = Modifier.fillMaxWidth().height(54.dp),
                                ) {
                                    Text("Cerrar servicio", fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The PDF preview is composed outside the billing Dialog and shows whenever state.pdf is set.
    // Closing it goes through closePdf.
    val pdf = state.pdf
    if (pdf != null) {
        // A PDF without an invoice throws IllegalStateException here. The view model must set the
        // invoice whenever it sets pdf.
        val invoice = requireNotNull(state.invoice)
        // Wraps the local file as an unsigned "billing" document, so the generic attachment
        // preview can show it without a server evidence record.
        PdfAttachmentPreview(
            attachment = WorkshopEvidenceOpen(
                data = WorkshopEvidenceData(
                    id = 0,
                    title = "Factura ${invoice.number}",
                    kind = "document",
                    filename = pdf.name,
                    preview = if (invoice.demoEnabled) {
                        "Factura de prueba · sin validez fiscal"
                    } else {
                        "Factura administrativa interna · sin validez como CFDI"
                    },
                    mime = "application/pdf",
                    bytes = pdf.length().toInt(),
                    signed = false,
                    context = "billing",
                    serviceId = invoice.serviceReference,
                ),
                file = pdf,
                mime = "application/pdf",
            ),
            onClose = model::closePdf,
        )
    }
}
