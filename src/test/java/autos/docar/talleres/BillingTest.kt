package autos.docar.talleres

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.backend.Contact
import stubs.backend.Quotation
import stubs.backend.QuotationLine

class BillingTest : AppTest() {
    private fun tag(tag: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Dialogs have nothing to scroll.
        runCatching { compose.onNodeWithTag(tag).performScrollTo() }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** A workshop of the test's own with a service whose quotation the customer accepted, in its billing. */
    private fun openBilling(email: String): Long {
        val account = synchronized(backend) { backend.auth.addAccount("Iván Cruz", email, "Docar2026segura", "Taller Cruz", "CUCI800101AB1", "5511122233") }
        launch()
        signIn(email)
        waitFor("Servicios activos")
        val service = backend.workshops.addService(account.companyId, "Marco Ríos", "Nissan", "NP300", 2019, "Suspensión")
        synchronized(backend) {
            backend.workshops.quotations.quotations[service.id] = Quotation(700_000 + service.id).apply {
                version = 1
                lines = listOf(QuotationLine("Amortiguadores", 2.0, 1500.0))
                savedAt = Instant.ofEpochMilli(backend.auth.now())
                state = "accepted"
                acceptedAt = savedAt
            }
            backend.workshops.customers.contacts += Contact(
                800_000 + service.id, account.companyId,
                mapOf(
                    "name" to "Transportes del Golfo", "email" to "facturas@golfo.mx", "phone" to "2299001122", "rfc" to "TGO010101AB1",
                    "legal_name" to "TRANSPORTES DEL GOLFO", "zip" to "94290", "regime" to "601", "use" to "G03", "invoice_email" to "",
                ),
            )
        }
        click("Actualizar")
        click("Servicios")
        waitFor("Marco Ríos", substring = true)
        click("Marco Ríos", substring = true)
        click("Facturación del servicio")
        waitFor("Historial de facturas")
        return service.id
    }

    private fun pay(amount: String, method: String) {
        tag("billing_pay")
        compose.onNode(hasSetTextAction() and hasText("Monto pagado")).performTextReplacement(amount)
        click(method)
        val save = hasText("Registrar") and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(save and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(save).performClick()
    }

    /** The receiver is another customer, found by search. */
    private fun pickReceiver() {
        tag("billing_other_receiver")
        type("Buscar cliente", "Golfo")
        click("Buscar")
        click("Transportes del Golfo")
        tag("billing_use_receiver")
        waitFor("TRANSPORTES DEL GOLFO", substring = true)
    }

    @Test
    fun anInvoiceForAPickedCustomerIsPaidInTwoPaymentsAndItsPdfOpens() {
        openBilling("factura-1@docar.test")
        pickReceiver()
        tag("billing_create")
        tag("billing_confirm")
        waitForTag("billing_validate")
        tag("billing_validate")
        tag("billing_confirm")
        waitForTag("billing_pay")
        pay("1000", "Efectivo")
        waitFor("Con abonos")
        pay("2000", "Transferencia")
        waitFor("Pagada", substring = true)
        tag("billing_pdf")
        waitFor("Página 1 de 1")
    }

    @Test
    fun anAttemptWhoseAnswerWasLostIsRetriedWithoutASecondInvoice() {
        val serviceId = openBilling("factura-2@docar.test")
        pickReceiver()
        tag("billing_create")
        backend.loseAnswers = true
        tag("billing_confirm")
        waitFor("Operación pendiente de confirmar")
        backend.loseAnswers = false
        tag("billing_retry")
        waitForTag("billing_validate")
        val invoices = synchronized(backend) { backend.workshops.billing.invoices.count { it.serviceId == serviceId } }
        assertEquals(1, invoices)
        // A cancel needs its reason.
        tag("billing_cancel")
        waitFor("Motivo")
        val confirm = hasText("Cancelar factura") and androidx.compose.ui.test.hasClickAction() and !androidx.compose.ui.test.hasTestTag("billing_cancel")
        compose.onNode(confirm).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Motivo")).performTextReplacement("Receptor equivocado en la factura")
        compose.onNode(confirm).assertIsEnabled()
    }
}
