package autos.docar.talleres

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.backend.Contact
import stubs.backend.Invoice
import stubs.backend.Quotation
import stubs.backend.QuotationLine

class BillingTest : AppTest() {
    /**
     * Waits for the tagged control to be enabled, then fires its click action.
     */
    private fun tag(tag: String) {
        waitForEnabled(tag)
        // Dialogs have nothing to scroll.
        runCatching { compose.onNodeWithTag(tag).performScrollTo() }
        compose.onNodeWithTag(tag).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
    }

    /**
     * Waits only for the tag to appear, enabled or not.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** A workshop of the test's own with a service whose quotation the customer accepted, in its billing. */
    private fun openBilling(email: String): Long {
        // A fresh account per test keeps its services and invoices apart from the other tests'.
        val account = synchronized(backend) { backend.auth.addAccount("Iván Cruz", email, "Docar2026segura", "Taller Cruz", "CUCI800101AB1", "5511122233") }
        launch()
        signIn(email)
        waitFor("Servicios activos")
        // The service is added after sign-in, so the panel lists it only once Actualizar reloads
        // below.
        val service = backend.workshops.addService(account.companyId, "Marco Ríos", "Nissan", "NP300", 2019, "Suspensión")
        synchronized(backend) {
            // Ids are offset from the service's: service 12 gets quotation 700012 and contact
            // 800012.
            backend.workshops.quotations.quotations[service.id] = Quotation(700_000 + service.id).apply {
                version = 1
                lines = listOf(QuotationLine("Amortiguadores", 2.0, 1500.0))
                savedAt = Instant.ofEpochMilli(backend.auth.now())
                state = "accepted"
                acceptedAt = savedAt
            }
            // This is the receiver pickReceiver finds by searching "Golfo"; its uppercase legal
            // name is the text that confirms the pick.
            backend.workshops.customers.contacts += Contact(
                800_000 + service.id, account.companyId,
                mapOf(
                    "name" to "Transportes del Golfo", "email" to "facturas@golfo.mx", "phone" to "2299001122", "rfc" to "TGO010101AB1",
                    "legal_name" to "TRANSPORTES DEL GOLFO", "zip" to "94290", "regime" to "601", "use" to "G03", "invoice_email" to "",
                ),
            )
        }
        // Reloads the panel so the service added above appears under Servicios.
        click("Actualizar")
        click("Servicios")
        waitFor("Marco Ríos", substring = true)
        click("Marco Ríos", substring = true)
        click("Facturación del servicio")
        waitFor("Historial de facturas")
        return service.id
    }

    /**
     * Records a payment through its dialog, then waits until the dialog has closed.
     */
    private fun pay(amount: String, method: String) {
        tag("billing_pay")
        compose.onNode(hasSetTextAction() and hasText("Monto pagado")).performTextReplacement(amount)
        click(method)
        // Registrar is matched only inside a dialog, which leaves aside any control with that text
        // behind it.
        val save = hasText("Registrar") and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(save and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(save).performClick()
        // The dialog closes once the payment is sent.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("Monto pagado")).fetchSemanticsNodes().isEmpty() }
    }

    /** The receiver is another customer, found by search. */
    private fun pickReceiver() {
        tag("billing_other_receiver")
        type("Buscar cliente", "Golfo")
        click("Buscar")
        click("Transportes del Golfo")
        tag("billing_use_receiver")
        // The legal name on screen shows the receiver was taken.
        waitFor("TRANSPORTES DEL GOLFO", substring = true)
    }

    /** At the host run's screen size (stubs/host/AppHost.kt). */
    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun anInvoiceForAPickedCustomerIsPaidInTwoPaymentsAndItsPdfOpens() {
        openBilling("factura-1@docar.test")
        pickReceiver()
        // Create, confirm, validate and confirm again leave an invoice ready for payments.
        tag("billing_create")
        tag("billing_confirm")
        waitForTag("billing_validate")
        tag("billing_validate")
        tag("billing_confirm")
        waitForTag("billing_pay")
        // With 3000 due, paying 1000 leaves 2,000.00 pending and the invoice "Con abonos"; paying
        // 2000 more brings the balance to 0.00 and the invoice to "Pagada".
        pay("1000", "Efectivo")
        waitFor("Con abonos")
        waitFor("Saldo pendiente: 2,000.00 MXN")
        pay("2000", "Transferencia")
        waitFor("Pagada", substring = true)
        waitFor("Saldo pendiente: 0.00 MXN")
        // Opening the PDF shows its pager, which is one page long.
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
        // "Pendiente" shows as the attempt starts; its answer is lost once the retry is enabled.
        waitForEnabled("billing_retry")
        // Answers flow again before the retry, which must reuse the first attempt.
        backend.loseAnswers = false
        tag("billing_retry")
        waitForTag("billing_validate")
        // Exactly one invoice for this service shows the retry made no second one.
        val invoices = synchronized(backend) { backend.workshops.billing.invoices.count { it.serviceId == serviceId } }
        assertEquals(1, invoices)
        // A cancel needs its reason.
        tag("billing_cancel")
        waitFor("Motivo")
        // The dialog's confirm button has the same text as the opener and is told apart by lacking
        // the billing_cancel tag.
        val confirm = hasText("Cancelar factura") and androidx.compose.ui.test.hasClickAction() and !androidx.compose.ui.test.hasTestTag("billing_cancel")
        // The button stays disabled until a reason is typed, and is enabled after.
        compose.onNode(confirm).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Motivo")).performTextReplacement("Receptor equivocado en la factura")
        compose.onNode(confirm).assertIsEnabled()
    }

    @Test
    fun theWorkshopsBillingInProfileListsTheInvoicesOfTwoServicesAndFiltersThemByState() {
        val account = synchronized(backend) { backend.auth.addAccount("Iván Cruz", "factura-3@docar.test", "Docar2026segura", "Taller Cruz", "CUCI800101AB1", "5511122233") }
        launch()
        signIn("factura-3@docar.test")
        waitFor("Servicios activos")
        // One validated invoice and one draft, each of its own service, as the backend keeps them.
        val (open, draft) = listOf("Marco Ríos", "Ana Soto").map { customer ->
            val service = backend.workshops.addService(account.companyId, customer, "Nissan", "NP300", 2019, "Suspensión")
            synchronized(backend) {
                // Ids are again offset from the service's, and both invoices start with the same
                // 3000.00 amounts.
                Invoice(900_000 + service.id, account.companyId, service.id, 700_000 + service.id, 1, "PRE-${service.id}", mapOf("name" to customer),
                    emptyList(), BigDecimal("3000.00"), BigDecimal("0.00"), BigDecimal("3000.00")).also { backend.workshops.billing.invoices += it }
            }
        }
        // Only the first becomes open, with a number and date; the second stays as it was built.
        synchronized(backend) { open.state = "open"; open.number = "FAC-${open.id}"; open.date = "2026-01-15" }
        // The whole workshop's billing is reached through Taller and then Facturación, not from a
        // service.
        click("Taller")
        click("Facturación")
        // Both rows must show before filtering, so that the row's disappearance comes from the
        // filter.
        waitForTag("billing_row_${open.id}")
        waitForTag("billing_row_${draft.id}")
        tag("billing_filters")
        click("Abiertas")
        // After choosing Abiertas the draft's row goes while the open invoice's row stays.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("billing_row_${draft.id}")).fetchSemanticsNodes().isEmpty() }
        waitForTag("billing_row_${open.id}")
    }
}
