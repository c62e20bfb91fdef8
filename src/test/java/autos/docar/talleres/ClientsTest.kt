package autos.docar.talleres

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class ClientsTest : AppTest() {
    private fun openClients() {
        launch()
        signIn()
        waitFor("Servicios activos")
        click("Servicios")
        waitFor("Registrar servicio")
    }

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
        waitFor("Falta", substring = true)
        fillIntake("Rosa Díaz", "RDZ-123-A")
        click("Registrar")
        waitFor(" · Rosa Díaz", substring = true)
        click("Registrar servicio")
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
        backend.loseAnswers = false
        click("Comprobar registro")
        waitFor(" · Luis Peña", substring = true)
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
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
        backend.workshops.setBudgetStatus(account.companyId, service.id, "rejected")
        click("Guardar ficha")
        waitFor("La ficha cambió en otro dispositivo. Actualiza antes de guardar.")
    }
}
