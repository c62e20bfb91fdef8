/*
 * Drives the vehicle history screen against the stub backend, with services planted directly in
 * the backend after sign-in and then reached through the app's service list. delivered() plants
 * visits that are already delivered and backdated, and openHistory() walks from home to a
 * service's history. The tests check that an earlier visit of the same plate is listed, that a new
 * service started from it keeps its plate and link, and that a warranty's comeback is resolved
 * only with a note.
 */
package autos.docar.talleres

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryTest : AppTest() {
    /**
     * Looked up again on each read, under the backend's lock like every backend read here; the !!
     * fails the test if the seeded account is missing.
     */
    private val companyId get() = synchronized(backend) { backend.auth.account("taller@docar.test")!!.companyId }

    /**
     * createdAt counts back from backend.auth.now(), not the system clock, so daysAgo 60 makes a
     * visit 60 days old as the backend sees it.
     */
    private fun delivered(customer: String, plate: String, title: String, odometer: Int, daysAgo: Long) =
        backend.workshops.addService(
            companyId, customer, "Honda", "Civic", 2017, title, state = "delivered", plate = plate, odometer = odometer,
            createdAt = Instant.ofEpochMilli(backend.auth.now()).minus(Duration.ofDays(daysAgo)),
        )

    /** Signed in, in the history of the service named by its list line. */
    private fun openHistory(line: String) {
        click("Inicio")
        // The services are planted after sign-in, so home is refreshed before the list is opened.
        click("Actualizar")
        click("Servicios")
        // The list loads asynchronously, so the line is awaited before the click; substring
        // because a list line holds more than reference and customer.
        waitFor(line, substring = true)
        click(line, substring = true)
        click("Historial del vehículo")
        waitFor("Otras visitas del vehículo")
    }

    private fun signedIn() {
        launch()
        signIn()
        waitFor("Servicios activos")
    }

    @Test
    fun aVehicleShowsItsEarlierVisitsAndSeedsANewService() {
        signedIn()
        // Two visits of one plate, 200 and 60 days back: the later one is opened, and the earlier
        // must show among its other visits.
        delivered("Tomás Ruiz", "HIS-100-A", "Cambio de aceite", 50_000, 200)
        val last = delivered("Tomás Ruiz", "HIS-100-A", "Frenos delanteros", 60_000, 60)
        openHistory("${last.reference} · Tomás Ruiz")
        waitFor("· Cambio de aceite", substring = true)
        compose.onNodeWithContentDescription("Opciones del servicio ${last.reference}").performScrollTo().performClick()
        click("Nuevo servicio")
        // The intake form starts from the earlier visit's customer and vehicle.
        waitFor("Registrar")
        compose.onNodeWithText("Placas").assertTextContains("HIS-100-A")
        type("Servicio", "Afinación")
        click("Registrar")
        waitFor(" · Tomás Ruiz", substring = true)
        // Taken as the workshop's last service, on the rule that a new registration is appended at
        // the end.
        val seeded = synchronized(backend) { backend.workshops.workshopOf(companyId).services.last() }
        assertEquals(listOf("Afinación", "HIS-100-A", last.id), listOf(seeded.title, seeded.plate, seeded.previousServiceId))
    }

    @Test
    fun aWarrantyIsRegisteredAndAReturnResolvedWithItsNote() {
        signedIn()
        val service = delivered("Irene Solís", "GAR-100-A", "Balatas", 40_000, 10)
        openHistory("${service.reference} · Irene Solís")
        click("Registrar garantía")
        click("Guardar garantía")
        waitFor("Vigente", substring = true)
        // The vehicle comes back under that warranty.
        val comeback = backend.workshops.addService(
            companyId, "Irene Solís", "Honda", "Civic", 2017, "Ruido en frenos", plate = "GAR-100-A", odometer = 41_000,
            visitKind = "warranty", previousServiceId = service.id,
        )
        // The comeback is planted as a warranty visit linked by previousServiceId, then opened
        // through the list like any service.
        openHistory("${comeback.reference} · Irene Solís")
        click("Resolver garantía de ${comeback.reference}")
        click("Aprobar garantía")
        // The first approval, made without a note, only brings this prompt; the second one, after
        // the note, resolves the warranty.
        waitFor("Escribe la nota de la resolución de la garantía.")
        type("Nota de la resolución", "Balatas cambiadas sin costo")
        click("Aprobar garantía")
        waitFor("garantía aprobada: Balatas cambiadas sin costo", substring = true)
    }
}
