/*
 * Exercises the quotation editor inside a service's detail. openService() plants a service with a
 * customer e-mail and opens it, and line() fills one row of the editor. The main test checks the
 * totals, saves two versions, mails the quotation, opens the shared PDF and records acceptance.
 * Two shorter tests check that a line without a price is refused and check the fallback file name
 * built by quotationDownloadName.
 */
package autos.docar.talleres

import android.content.Intent
import android.net.Uri
import autos.docar.talleres.feature.dashboard.quotationDownloadName
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QuotationTest : AppTest() {
    /** A service of this test's own, opened in its detail. */
    private fun openService(customer: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        backend.workshops.addService(account.companyId, customer, "Mazda", "3", 2019, "Frenos", customerEmail = "cliente@example.com")
        // The service is planted after sign-in, so home is refreshed before the list is opened.
        click("Actualizar")
        click("Servicios")
        waitFor(customer, substring = true)
        click(customer, substring = true)
        waitFor("Presupuesto del servicio")
        return scenario
    }

    /**
     * Row 1 is already there, and every later row must be added first; fields are found by their
     * numbered labels.
     */
    private fun line(number: Int, name: String, quantity: String, price: String) {
        if (number > 1) click("Agregar concepto")
        type("Concepto $number", name)
        type("Cantidad $number", quantity)
        type("Precio $number", price)
    }

    @Test
    fun aQuotationIsPreviewedSavedMailedSharedAndAccepted() {
        val scenario = openService("Elena Torres")
        line(1, "Balatas", "2", "350")
        line(2, "Mano de obra", "1", "1200")
        line(3, "Líquido de frenos", "4", "85.5")
        click("Agregar IVA", substring = true)
        // 2×350 + 1×1200 + 4×85.5 = 700 + 1200 + 342 = 2242.00; 16% of that is 358.72, and the
        // total is 2600.72.
        waitFor("Subtotal: MXN 2242.00")
        waitFor("IVA 16.0%: MXN 358.72")
        waitFor("Total: MXN 2600.72")
        click("Guardar presupuesto")
        waitFor("Presupuesto v1 guardado en Soamin.")
        // Once the service shows its saved quotation.
        waitFor("Versión 1 ·", substring = true)
        // Changing a saved price and saving again makes version 2.
        type("Precio 3", "90")
        click("Guardar presupuesto")
        // A change is saved as version 2, which the service then shows.
        waitFor("Versión 2 ·", substring = true)
        click("Enviar por correo")
        waitFor("Presupuesto enviado por correo y estado actualizado a Enviado.")
        assertTrue(synchronized(backend) { backend.auth.outbox.any { it.to == "cliente@example.com" && it.purpose == "quotation" } })
        click("Compartir PDF del presupuesto")
        var shared: Intent? = null
        // The share starts an activity; the shadow's next started intent is polled until it shows
        // up.
        compose.waitUntil(15_000) {
            scenario.onActivity { shared = shadowOf(it).nextStartedActivity }
            shared != null
        }
        scenario.onActivity { activity ->
            val send = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // Named as quotationDownloadName expects, and a PDF that opens.
            assertTrue(uri.lastPathSegment!!.matches(Regex("OS-\\d+_Presupuesto_Elena-Torres_\\d{4}-\\d{2}-\\d{2}_v2\\.pdf")))
            // Read through the content resolver and loaded with PDFBox to prove it is a real PDF.
            val pdf = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            Loader.loadPDF(pdf).use { assertTrue(it.numberOfPages >= 1) }
        }
        type("Nota de aceptación", "Aceptado por teléfono")
        click("Registrar aceptación")
        waitFor("Presupuesto: Aprobado", substring = true)
    }

    @Test
    fun aLineWithoutAPriceIsNotSent() {
        openService("Raúl Vega")
        line(1, "Balatas", "2", "")
        // A price left empty brings the row validation message.
        waitFor("Captura descripción, cantidad mayor que cero y precio en cada concepto.")
    }

    @Test
    fun theFallbackNameKeepsTheSafeCharactersTheDateAndTheVersion() {
        // Used when neither the server's header nor its payload gives a valid name.
        assertEquals(
            "OS-00002_Presupuesto_Jorge-Ramirez_${LocalDate.now()}_v2.pdf",
            quotationDownloadName(null, null, null, null, 7, 2, "OS-00002", "Jorge Ramírez"),
        )
    }
}
