/*
 * Tests the service history report. service() plants services backdated by the backend's clock,
 * and it writes a saved version-1 quotation straight into the backend's map when lines are given.
 * openHistory() plants three services for one customer word, then filters the report to every
 * state and that word, so other tests' services drop out. The tests check counts and totals per
 * period, open and share a service's dossier, and archive and restore its quotation while watching
 * the count change.
 */
package autos.docar.talleres

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.time.Instant
import org.apache.pdfbox.Loader
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Quotation
import stubs.backend.QuotationLine
import stubs.backend.WorkshopService

class ReportsTest : AppTest() {
    private val companyId get() = synchronized(backend) { backend.auth.account("taller@docar.test")!!.companyId }

    private fun service(customer: String, state: String, daysAgo: Long, vararg lines: QuotationLine): WorkshopService {
        val service = backend.workshops.addService(
            companyId, customer, "Ford", "Ka", 2016, "Mantenimiento", state = state,
            createdAt = Instant.ofEpochMilli(backend.auth.now()).minus(Duration.ofDays(daysAgo)),
        )
        // With no lines, no quotation is stored, and the service counts under "Sin importe".
        if (lines.isNotEmpty()) synchronized(backend) {
            // The quotation id is the service id plus 900,000, so service 12 gets 900,012.
            backend.workshops.quotations.quotations[service.id] = Quotation(900_000 + service.id).apply {
                version = 1
                this.lines = lines.toList()
                savedAt = Instant.ofEpochMilli(backend.auth.now())
            }
        }
        return service
    }

    /** Signed in, in the history, filtered to the customers whose names hold word. */
    private fun openHistory(word: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        // Uno is delivered today at 1×1500 and Dos delivered 45 days back at 2×200, giving
        // 1,900.00; Tres is received with no quotation.
        service("$word Uno", "delivered", 0, QuotationLine("Afinación", 1.0, 1500.0))
        service("$word Dos", "delivered", 45, QuotationLine("Balatas", 2.0, 200.0))
        service("$word Tres", "received", 0)
        click("Historial")
        waitFor("Historial de servicios")
        compose.onNodeWithTag("report-filters").performScrollTo().performClick()
        // The state filter starts at delivered only; switching it to every state lets the received
        // service count.
        click("Estado: Entregados")
        click("Todos los estados")
        type("Cliente", word)
        click("Aplicar filtros")
        return scenario
    }

    @Test
    fun aPeriodListsItsServicesWithTheirTotals() {
        openHistory("Zeta")
        waitFor("Servicios: 3")
        waitFor("Importe total: MXN 1,900.00")
        waitFor("Sin importe: 1")
        // This month's deliveries: only the one delivered today.
        click("Mes")
        waitFor("Servicios: 1")
        waitFor("Importe total: MXN 1,500.00")
    }

    @Test
    fun aServicesDossierOpensAndSharesAndItsQuoteIsArchivedAndRestored() {
        val scenario = openHistory("Ypsilon")
        waitFor("Servicios: 3")
        click("Ypsilon Uno", substring = true)
        click("Ver expediente")
        waitFor("Expediente del servicio")
        waitFor("Página 1 de", substring = true)
        click("Compartir expediente")
        var shared: Intent? = null
        compose.waitUntil(15_000) {
            scenario.onActivity { shared = shadowOf(it).nextStartedActivity }
            shared != null
        }
        scenario.onActivity { activity ->
            val uri = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            Loader.loadPDF(activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).use { assertTrue(it.numberOfPages >= 1) }
        }
        compose.onNodeWithContentDescription("Cerrar expediente").performClick()
        click("Archivar presupuesto")
        waitFor("Desarchivar presupuesto")
        click("Volver al historial")
        // With its quotation archived, Uno leaves the default non-archived view: 3 becomes 2.
        waitFor("Servicios: 2")
        archive("No archivados", "Archivados")
        waitFor("Servicios: 1")
        click("Ypsilon Uno", substring = true)
        click("Desarchivar presupuesto")
        waitFor("Archivar presupuesto")
        click("Volver al historial")
        archive("Archivados", "No archivados")
        waitFor("Servicios: 3")
    }

    /**
     * Opens the filters, switches the archive choice from one option to the other and applies it.
     */
    private fun archive(from: String, to: String) {
        compose.onNodeWithTag("report-filters").performScrollTo().performClick()
        click("Archivo: $from")
        click(to)
        click("Aplicar filtros")
    }
}
