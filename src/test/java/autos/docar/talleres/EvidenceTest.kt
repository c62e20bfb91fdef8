/*
 * Covers service evidence from picking or photographing a file through upload, captioning,
 * viewing, sharing, offline queueing and bulk export. addPdf opens the seeded service, titles the
 * evidence and answers the document picker with a FileProvider URI to a copy of bytes, after
 * optionally making the backend lose its answers. stored reads the workshop's evidence under the
 * backend lock. Tests count evidence before acting because the backend is shared between tests,
 * then compare stored or shared bytes with what was handed in. The other tests add evidence
 * straight to the backend, press Actualizar, and check the zone gallery, the share intent and the
 * folder export.
 */
package autos.docar.talleres

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import stubs.documents.DocumentsStandIn
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EvidenceTest : AppTest() {
    /**
     * A two-page blank PDF; it is a var so the size test can put larger bytes in place before
     * calling addPdf.
     */
    private var bytes = ByteArrayOutputStream().also { out ->
        PDDocument().use { pdf -> repeat(2) { pdf.addPage(PDPage()) }; pdf.save(out) }
    }.toByteArray()

    /** In a service's detail, the user adds a PDF picked in the system's document picker. */
    private fun addPdf(name: String, loseUpload: Boolean = false): ActivityScenario<MainActivity> {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        type("Título de la evidencia", "Orden firmada")
        click("Agregar archivos")
        scenario.onActivity { activity ->
            // The user picks a PDF in the system's document picker.
            val file = File(activity.cacheDir, "evidence-preview/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val shadow = shadowOf(activity)
            // Set just before the picker's answer, so the upload this result starts is the one
            // that loses its answer.
            backend.loseAnswers = loseUpload
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        return scenario
    }

    // Read without creating the workshop, which the stand-in seeds at its first dashboard.
    private fun stored() = synchronized(backend) {
        // Indexing the map, rather than calling workshopOf, gives an empty list when no workshop
        // exists yet; toList takes a copy made under the lock.
        backend.workshops.workshops[backend.auth.account("taller@docar.test")!!.companyId]?.evidence.orEmpty().toList()
    }

    @Test
    fun aFileAddedToAServiceIsUploadedOpenedCaptionedAndTrashed() {
        // Other tests share the stand-in, so the service may already hold evidence.
        val before = stored().size
        val scenario = addPdf("acta.pdf")
        // The heading's count must be one more than the count taken before.
        waitFor("Evidencias (${before + 1})")
        assertArrayEquals(bytes, stored().last().content)
        click("acta", substring = true)
        type("Texto de la evidencia", "Firmada por el cliente")
        click("Guardar nombre y texto")
        // The caption is checked on the backend, polling for up to 15 seconds until it is saved.
        compose.waitUntil(15_000) { stored().last().description == "Firmada por el cliente" }
        click("Abrir acta", substring = true)
        // The PDF opens in the app's own viewer, page by page.
        waitFor("Página 2 de 2")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Página 1").fetchSemanticsNodes().isNotEmpty() }
        click("Compartir copia…")
        scenario.onActivity { activity ->
            val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
            assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
        compose.onNodeWithContentDescription("Cerrar visor privado").performClick()
        click("Enviar a la papelera")
        // Trashing the item brings the count back to its starting value.
        waitFor("Evidencias ($before)")
    }

    @Test
    fun aFailedUploadStaysQueuedAndARetrySendsItOnce() {
        val before = stored().size
        val scenario = addPdf("orden.pdf", loseUpload = true)
        click("Volver a servicios")
        click("Inicio")
        waitFor("Evidencias pendientes de subir")
        // The queued file is kept encrypted on the device.
        scenario.onActivity { activity ->
            val queued = File(activity.filesDir, "workshop-evidence-queue").listFiles { file -> file.name.endsWith(".data") }!!
            // No queued .data file may contain the %PDF marker that the plain bytes start with;
            // ISO-8859-1 maps each byte to one char, so the search works on the raw bytes.
            assertTrue(queued.isNotEmpty() && queued.none { String(it.readBytes(), Charsets.ISO_8859_1).contains("%PDF") })
        }
        // Once the first attempt, whose answer is lost, has ended.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Reintentar envío") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        backend.loseAnswers = false
        click("Reintentar envío")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Evidencias pendientes de subir").fetchSemanticsNodes().isEmpty() }
        // The lost answer's upload was kept by the server; the retry carries the same request id.
        assertEquals(before + 1, stored().size)
        assertArrayEquals(bytes, stored().last().content)
    }

    @Test
    fun discardRemovesAQueuedFile() {
        addPdf("orden.pdf", loseUpload = true)
        click("Volver a servicios")
        click("Inicio")
        // Discard waits for the same enabled state before answers are restored.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Descartar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        backend.loseAnswers = false
        click("Descartar")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Evidencias pendientes de subir").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sharingAGroupHandsOutFileProviderUris() {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val jorge = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.first { it.customerName == "Jorge Ramírez" } }
        val photo = "photo-bytes".toByteArray()
        // Added on the backend, so Actualizar is needed before the service's detail shows it.
        backend.workshops.addEvidence(account.companyId, jorge.id, title = "Frente del vehículo", content = photo, filename = "frente.jpg")
        click("Actualizar")
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        waitFor("Compartir")
        click("Compartir")
        // The share intent may start after a delay, so the wait polls with peek, which leaves the
        // intent in place for the read below.
        compose.waitUntil(15_000) {
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivity() }
            started != null
        }
        scenario.onActivity { activity ->
            val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
            // The single URI must use the app's FileProvider authority and read back the photo's
            // bytes.
            assertEquals("${activity.packageName}.fileprovider", uris.single().authority)
            assertArrayEquals(photo, activity.contentResolver.openInputStream(uris.single())!!.use { it.readBytes() })
        }
    }

    @Test
    fun aPhotoFromTheCameraIsQueuedAndUploaded() {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        val before = stored().size
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        click("Tomar foto")
        scenario.onActivity { activity ->
            // The camera app writes its JPEG to the URI it was given.
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            // The app passes the output URI in EXTRA_OUTPUT; the test writes a 64×48 JPEG there
            // and then returns RESULT_OK with an empty intent.
            val output = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
            val image = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
            activity.contentResolver.openOutputStream(output)!!.use { javax.imageio.ImageIO.write(image, "jpg", it) }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("Evidencias (${before + 1})")
        // The new item is stored with the JPEG MIME type.
        assertEquals("image/jpeg", stored().last().mimeType)
    }

    @Test
    fun aZoneGalleryShowsThatZonesPhotos() {
        launch()
        signIn()
        waitFor("Servicios activos")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val jorge = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.first { it.customerName == "Jorge Ramírez" } }
        val jpeg = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        // The zone key dashboard is expected to appear on screen as Zona Tablero.
        backend.workshops.addEvidence(account.companyId, jorge.id, title = "Tablero encendido", content = jpeg, vehicleZone = "dashboard", filename = "tablero.jpg")
        click("Actualizar")
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        waitFor("Zona Tablero", substring = true)
        click("Zona Tablero", substring = true)
        waitFor("Cerrar zona")
        // With the zone open, the photo's title must appear on exactly two nodes.
        compose.onAllNodesWithText("Tablero encendido").assertCountEquals(2)
    }

    @Test
    fun theBulkScreenSavesTheChosenPhotosIntoAPickedFolder() {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val jorge = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.first { it.customerName == "Jorge Ramírez" } }
        val jpeg = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        for (side in listOf("izquierda", "derecha")) {
            // Two photos share the same JPEG bytes but have different titles and filenames.
            backend.workshops.addEvidence(account.companyId, jorge.id, title = "Puerta $side", content = jpeg, filename = "puerta-$side.jpg")
        }
        click("Actualizar")
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        // The bulk screen takes the photos the card holds: once the refresh has brought the new ones.
        waitFor("Puerta derecha")
        click("Seleccionar fotos")
        // Once the previews are fetched, their progress goes away.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cargando vistas previas…").fetchSemanticsNodes().isEmpty() }
        // Selecting all and saving opens the system folder picker, which is answered with
        // DocumentsStandIn.pickedFolder.
        compose.onNodeWithTag("bulk_select_all").performClick()
        compose.onNodeWithTag("bulk_save").performClick()
        scenario.onActivity { activity ->
            // The user picks a folder in the system's folder picker.
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.pickedFolder))
        }
        waitFor("fotos guardadas", substring = true)
        // Saved files carry a prefix, a hyphen and the original filename; taking the text after
        // the first hyphen must give back both original names, and each file must hold the JPEG
        // bytes.
        val saved = DocumentsStandIn.directory.walk().filter { it.name.contains("-puerta-") }.toList()
        assertEquals(setOf("puerta-izquierda.jpg", "puerta-derecha.jpg"), saved.map { it.name.substringAfter('-') }.toSet())
        saved.forEach { assertArrayEquals(jpeg, it.readBytes()) }
    }

    @Test
    fun aFileOverTenMegabytesIsRefusedBeforeItIsQueued() {
        // 10 MiB plus one byte, opening with the %PDF- marker so that only the size can cause the
        // refusal.
        bytes = ByteArray(10 * 1024 * 1024 + 1).also { "%PDF-".toByteArray().copyInto(it) }
        addPdf("grande.pdf")
        waitFor("La evidencia debe pesar menos de 10 MB.")
    }
}
