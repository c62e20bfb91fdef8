/*
 * Tests a service's customer dialog and the code behind it: searching and editing saved contacts,
 * dictating a field through the speech recognizer, reading a tax certificate PDF into the form,
 * and the JSON adapters for contacts. The UI tests go through openCustomer, which adds a fresh
 * service on the backend, refreshes the list and opens that service's customer dialog.
 * Robolectric's activity shadow answers the recognizer and file picks. The parser and adapter
 * tests call parseCustomerTaxDocument and ApiClient.gson directly, without the UI. taxDocument
 * builds a one-page certificate with PDFBox.
 */
package autos.docar.talleres

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerCatalogItem
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.core.network.CustomerContact
import autos.docar.talleres.feature.dashboard.parseCustomerTaxDocument
import com.google.gson.JsonParseException
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Contact

class CustomersTest : AppTest() {
    /**
     * Read afresh under the backend lock on each use; the !! requires the default account to
     * exist.
     */
    private val companyId get() = synchronized(backend) { backend.auth.account("taller@docar.test")!!.companyId }

    /** A service of this test's own, with its customer's dialog open. */
    private fun openCustomer(customer: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        // The service is added on the backend after sign-in, so Actualizar is pressed before the
        // services list can show it.
        backend.workshops.addService(companyId, customer, "Kia", "Rio", 2022, "Revisión")
        click("Actualizar")
        click("Servicios")
        waitFor(customer, substring = true)
        click(customer, substring = true)
        click("Cliente del servicio")
        waitFor("Buscar cliente")
        return scenario
    }

    @Test
    fun aCustomerFoundBySearchIsEditedAndSavedOnTheService() {
        // A contact saved earlier: a service's customer is no contact until saved as one.
        synchronized(backend) { backend.workshops.customers.contacts += Contact(900_001, companyId, mapOf("name" to "Lucía Fernández", "phone" to "5511112222")) }
        val scenario = openCustomer("Pedro Salas")
        type("Buscar cliente", "lucía")
        click("Buscar")
        waitFor("Lucía Fernández")
        click("Lucía Fernández")
        waitFor("Contacto elegido: Lucía Fernández")
        type("Teléfono del cliente", "5598765432")
        // The e-mail is dictated: the speech recognizer answers with the words it heard.
        compose.onAllNodesWithText("Dictar")[2].performClick()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("lucía punto fer arroba correo punto mx"))
            // The result is returned for the very intent the app started, carrying the heard words
            // in EXTRA_RESULTS, as the recognizer would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, heard)
        }
        // The spoken words punto and arroba must come back as . and @, with the spaces between
        // words dropped.
        compose.onNodeWithText("Correo del cliente").assertTextContains("lucía.fer@correo.mx")
        click("Guardar contacto")
        waitFor("Contacto guardado: Lucía Fernández")
        // The search result shows the saved phone and e-mail.
        waitFor("5598765432 · lucía.fer@correo.mx", substring = true)
        click("Guardar cliente del servicio")
        waitFor("Lucía Fernández · 5598765432", substring = true)
        val contact = synchronized(backend) { backend.workshops.customers.contacts.first { it.data["name"] == "Lucía Fernández" } }
        assertEquals(listOf("5598765432", "lucía.fer@correo.mx"), listOf(contact.data["phone"], contact.data["email"]))
    }

    @Test
    fun aTaxDocumentIsReadIntoTheFormUploadedAndPreviewed() {
        val scenario = openCustomer("Fernando Ugalde")
        waitFor("Contacto nuevo con los datos del servicio")
        click("Cargar cédula fiscal")
        pick(scenario, "constancia.pdf", taxDocument())
        // Reading the PDF is given up to 60 seconds, longer than the 15-second waits used
        // elsewhere, before the detected-data section must appear.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Datos detectados de la cédula").fetchSemanticsNodes().isNotEmpty() }
        waitFor("RFC: FEUF850505KT3")
        click("Aplicar datos y adjuntar")
        // The document is applied to the form but is only pending until the service's customer is
        // saved.
        waitFor("pendiente de guardar la ficha", substring = true)
        compose.onNodeWithText("Código postal fiscal").assertTextContains("06600")
        compose.onNodeWithText("Régimen fiscal (clave)").assertTextContains("626")
        click("Guardar cliente del servicio")
        // The dialog has closed once no Buscar cliente node remains.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Buscar cliente").fetchSemanticsNodes().isEmpty() }
        click("Cliente del servicio")
        waitFor("Ver PDF privado")
        click("Ver PDF privado")
        waitFor("Página 1 de 1")
        val contact = synchronized(backend) { backend.workshops.customers.contacts.first { it.data["name"] == "Fernando Ugalde" } }
        assertEquals("FEUF850505KT3", contact.data["rfc"])
        // The stored contact keeps the RFC read from the document and the picked file's name.
        assertEquals("constancia.pdf", contact.taxDocument!!.filename)
    }

    @Test
    fun aFileThatIsNotAPdfIsRefused() {
        val scenario = openCustomer("Rosa Medina")
        click("Cargar cédula fiscal")
        // The bytes carry a .pdf name but are plain text, so the refusal has to come from the
        // content rather than the file name.
        pick(scenario, "constancia.pdf", "no es un PDF".toByteArray())
        waitFor("Selecciona la cédula en formato PDF.")
    }

    @Test
    fun theParserReadsOnlyATaxCertificatesSingleValues() {
        val catalogs = CustomerCatalogs(regimes = listOf(CustomerCatalogItem("626", "Régimen Simplificado de Confianza")))
        // The lines stand for text already extracted from a certificate; the postal code line has
        // an extra word after its five digits, and the regime is matched by its description to
        // catalog key 626.
        val read = parseCustomerTaxDocument(
            listOf("CONSTANCIA DE SITUACIÓN FISCAL", "RFC: FEUF850505KT3", "Nombre (s): FERNANDO", "Primer Apellido: UGALDE",
                "Código Postal: 06600 CDMX", "Regímenes:", "Régimen Simplificado de Confianza", "Obligaciones:"),
            catalogs,
        )
        // The legal name joins the given name and the first surname with one space, and exactly
        // one regime is read.
        assertEquals(listOf("FEUF850505KT3", "FERNANDO UGALDE", "06600", "626"), listOf(read.rfc, read.legalName, read.zip, read.regimes.single()))
        // Two different RFCs leave it to the user; without the heading nothing is recognized.
        assertEquals("", parseCustomerTaxDocument(listOf("CONSTANCIA DE SITUACIÓN FISCAL", "FEUF850505KT3 MELG800101AB1"), catalogs).rfc)
        assertEquals(false, parseCustomerTaxDocument(listOf("RFC: FEUF850505KT3"), catalogs).recognized)
    }

    @Test
    fun theAdaptersRejectContactsWithoutAnIdentityOrAName() {
        fun read(json: String) = ApiClient.gson.fromJson(json, CustomerContact::class.java)
        assertEquals("Ana", read("""{"id": 3, "revision": "r1", "data": {"name": "Ana"}}""").data.name)
        // Each case breaks one rule: an empty revision, a zero id, a blank name, a fractional id,
        // and a phone sent as a number instead of a string.
        for (json in listOf(
            """{"id": 3, "revision": "", "data": {"name": "Ana"}}""",
            """{"id": 0, "legacy_service_id": 9, "data": {"name": "Ana"}}""",
            """{"id": 3, "revision": "r1", "data": {"name": " "}}""",
            """{"id": 3.5, "revision": "r1", "data": {"name": "Ana"}}""",
            """{"id": 3, "revision": "r1", "data": {"name": "Ana", "phone": 5512}}""",
        )) assertThrows(JsonParseException::class.java) { read(json) }
    }

    /** A tax certificate as its issuer prints it: headings and labelled values, one a line. */
    private fun taxDocument(): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { pdf ->
            val page = PDPage().also(pdf::addPage)
            // A standard-14 Helvetica needs no embedded font file; with leading 28, each newLine
            // moves down 28 points from the start at 60, 700.
            PDPageContentStream(pdf, page).use { text ->
                text.beginText()
                text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 16f)
                text.setLeading(28f)
                text.newLineAtOffset(60f, 700f)
                // The same lines as the parser test, without the extra word after the postal code,
                // each drawn as its own text line.
                listOf(
                    "CONSTANCIA DE SITUACIÓN FISCAL", "RFC: FEUF850505KT3", "Nombre (s): FERNANDO", "Primer Apellido: UGALDE",
                    "Código Postal: 06600", "Regímenes:", "Régimen Simplificado de Confianza", "Obligaciones:",
                ).forEach { text.showText(it); text.newLine() }
                text.endText()
            }
            // The content stream's use block has closed it before the document is saved to the
            // buffer.
            pdf.save(out)
        }
    }.toByteArray()
}
