/*
 * Drives the services screen end to end through the Compose UI against the backend object from
 * AppTest: registering a service, recovering a registration whose answer was lost, moving a
 * service through its states, and handling orders placed by customers. Every test launches, signs
 * in and waits for the dashboard heading before clicking through. Each then checks the text on
 * screen and, under a lock on backend, the records the backend stored.
 */
package autos.docar.talleres

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.backend.QuotationLine

class ClientsTest : AppTest() {
    /**
     * Waits for the dashboard heading before opening the Servicios tab, then for the register
     * button, so that later clicks find their nodes on screen.
     */
    private fun openClients() {
        launch()
        signIn()
        waitFor("Servicios activos")
        click("Servicios")
        waitFor("Registrar servicio")
    }

    /**
     * Make, model and year are pickers: each is opened with its Elegir button and then the option
     * is clicked, so each pair of clicks must stay in this order.
     */
    private fun fillIntake(customer: String, plate: String) {
        type("Cliente", customer)
        click("Marca: Elegir")
        click("Toyota")
        click("Modelo: Elegir")
        click("Corolla")
        click("Año: Elegir")
        click("2021")
        type("Placas", plate)
        type("Servicio", "Cambio de aceite")
    }

    @Test
    fun registerServicesAndPrefillFromAnEarlierVisit() {
        openClients()
        click("Registrar servicio")
        click("Registrar")
        // Submitting the still-empty form must first produce a message containing Falta; only
        // after that is the filled form registered.
        waitFor("Falta", substring = true)
        fillIntake("Rosa Díaz", "RDZ-123-A")
        click("Registrar")
        // The new card shows a reference, then " · ", then the customer, so a substring match
        // finds it without knowing the reference.
        waitFor(" · Rosa Díaz", substring = true)
        click("Registrar servicio")
        // The typed search differs in case, spacing and hyphens from the stored plate, and the
        // test expects the lookup to still find the earlier visit.
        type("Placas o VIN", "rdz 123a")
        click("Buscar por placas")
        waitFor("Usar visita", substring = true)
        click("Usar visita", substring = true)
        compose.onNodeWithText("Cliente").assertTextContains("Rosa Díaz")
    }

    @Test
    fun aLostAnswerLeavesAPendingAttemptThatTheCheckResolvesOnce() {
        openClients()
        click("Registrar servicio")
        fillIntake("Luis Peña", "LPN-456-B")
        // The answers to the registration and to the status checks that follow are lost.
        backend.loseAnswers = true
        click("Registrar")
        waitFor("Registro por confirmar")
        // Answers are restored before the check, so the status query can report the registration
        // the backend kept.
        backend.loseAnswers = false
        click("Comprobar registro")
        waitFor(" · Luis Peña", substring = true)
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        // Exactly one stored service for this customer shows that the check resolved the pending
        // attempt rather than registering it a second time.
        val copies = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.count { it.customerName == "Luis Peña" } }
        org.junit.Assert.assertEquals(1, copies)
    }

    @Test
    fun moveAServiceThroughActionsBudgetAndDetails() {
        openClients()
        click("Jorge Ramírez", substring = true)
        waitFor("Estado: Recibido")
        click("Iniciar trabajo")
        waitFor("Estado: En proceso")
        click("Aprobado")
        waitFor("Presupuesto: Aprobado")
        click("Editar ficha")
        type("Servicio", "Frenos y balatas")
        // Another device changes the record meanwhile: the stale revision is refused.
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val service = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.first { it.customerName == "Jorge Ramírez" } }
        // The budget status is changed on the backend, outside the app, so the revision held by
        // the open edit form no longer matches.
        backend.workshops.setBudgetStatus(account.companyId, service.id, "rejected")
        click("Guardar ficha")
        waitFor("La ficha cambió en otro dispositivo. Actualiza antes de guardar.")
    }

    @Test
    fun docarCustomersOrdersShowWithTheirActionsAndMoveAlong() {
        // A workshop of the test's own, with two orders that Docar's customers placed.
        val account = synchronized(backend) { backend.auth.addAccount("Pablo Ortiz", "pedidos-1@docar.test", "Docar2026segura", "Taller Ortiz", "OIPP800101AB1", "5511122233") }
        val orders = backend.workshops.orders
        val requested = orders.addOrder(account.companyId, "Elena Vargas", "Mazda 3 2019", listOf(QuotationLine("Cambio de balatas", 1.0, 1800.0)))
        val started = orders.addOrder(account.companyId, "Raúl Soto", "Kia Rio 2021", listOf(QuotationLine("Afinación", 1.0, 2400.0), QuotationLine("Aceite sintético", 4.0, 250.0)), state = "in_progress")
        launch()
        signIn("pedidos-1@docar.test")
        waitFor("Servicios activos")
        click("Servicios")
        waitFor("${requested.reference} · Elena Vargas")
        waitFor("Aceptar pedido")
        waitFor("${started.reference} · Raúl Soto")
        // 3,400.00 is the started order's total: 1 × 2400.0 plus 4 × 250.0.
        waitFor("Total: 3,400.00 MXN")
        // Marking it ready needs a note: without one the app says so and sends nothing.
        click("Marcar como listo")
        waitFor("Agrega una nota breve antes de continuar.")
        // The started order received no request, read under the backend lock.
        assertEquals(emptyList<String>(), synchronized(backend) { started.asked.toList() })
        type("Nota para ${started.reference}", "Afinación completa; aceite cambiado.")
        click("Marcar como listo")
        waitFor("Estado: Listo para entrega")
        waitFor("Última nota: Afinación completa; aceite cambiado.")
        // Once the order is ready for delivery, the next step it offers is registering the
        // delivery.
        waitFor("Registrar entrega")
    }
}
