/*
 * Walks the seven-step workshop registration wizard in two ways. The first is signed out, leaving
 * after step 2 and checking that the stored draft is restored on relaunch. The second is a
 * signed-in account flagged as needing registration, which lands on the panel afterwards.
 * finishWizard() covers steps 3 to 7 for both tests, and at each step it first tries to advance
 * with the required field empty to see its message. pickPhotos() answers the app's photo picker
 * through Robolectric's shadow activity.
 */
package autos.docar.talleres

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.host.StandIns

class RegistrationTest : AppTest() {
    /** The user picks photos in the system's document picker. */
    private fun pickPhotos(scenario: ActivityScenario<MainActivity>, count: Int) = scenario.onActivity { activity ->
        val uris = (1..count).map { n ->
            val file = File(activity.cacheDir, "camera/taller-$n.jpg").apply { parentFile!!.mkdirs() }
            // Each photo is a small 64×48 JPEG written to the cache's camera folder.
            file.outputStream().use { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            // The authority is the package name plus ".fileprovider", which must match the app's
            // declared provider for the URI to resolve.
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        }
        // The first URI starts the ClipData and the rest are added as items, as a multi-photo pick
        // returns them.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val shadow = shadowOf(activity)
        // Takes the picker intent the app just started for a result, so it only works after
        // "Agregar fotografías" was clicked, and answers it with RESULT_OK.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Steps 3 to 7, from the address on; each step's required field is first left empty. */
    private fun finishWizard(scenario: ActivityScenario<MainActivity>) {
        type("Calle y número", "Av. Tulum 120")
        type("Ciudad", "Cancún")
        click("Estado: Elegir")
        click("Quintana Roo")
        type("Código postal", "77500")
        click("Siguiente")
        waitFor("Obtén la ubicación GPS del taller.")
        click("Obtener ubicación GPS")
        // Delivers a location only after the app has asked for one.
        StandIns.supplyLocation()
        waitFor("Ubicación capturada", substring = true)
        click("Siguiente")
        waitFor("Paso 4 de 7: Especialidades y horario")
        click("Siguiente")
        waitFor("Selecciona al menos una especialidad.")
        click("Frenos")
        click("Siguiente")
        waitFor("Paso 5 de 7: Fotografías")
        click("Siguiente")
        waitFor("Agrega por lo menos una fotografía del taller.")
        click("Agregar fotografías")
        pickPhotos(scenario, 3)
        waitFor("Fotografía del taller 3")
        // Three photos are picked and the third removed, which leaves two; application.photos.size
        // is later asserted as 2.
        click("Quitar foto 3")
        type("Descripción de la foto 2", "Área de servicio")
        click("Usar foto 2 como portada")
        waitFor("Fotografía del taller 2 · Portada")
        click("Siguiente")
        waitFor("Paso 6 de 7: Datos fiscales")
        click("Siguiente")
        waitFor("Captura la clave del régimen fiscal.")
        click("Régimen fiscal: Elegir")
        click("Régimen Simplificado de Confianza")
        click("Siguiente")
        waitFor("Paso 7 de 7: Confirmación")
        // The first send, made without accepting the privacy notice, is refused.
        click("Enviar solicitud")
        waitFor("Acepta el aviso de privacidad para enviar la solicitud.")
        click("Acepto el aviso de privacidad")
        click("Enviar solicitud")
        waitFor("Solicitud enviada")
    }

    @Test
    fun aSignedOutWorkshopAppliesAndADraftLeftMidwayIsRestored() {
        // use closes the scenario at the end of the block, so the next launch starts fresh and
        // only the stored draft carries over.
        launch().use {
            waitFor("Servidor disponible")
            click("Registrar mi taller")
            waitFor("Paso 1 de 7: Datos del taller")
            click("Siguiente")
            waitFor("Captura el nombre comercial del taller.")
            type("Nombre comercial", "Taller Ruiz")
            type("Nombre o razón social", "Pedro Ruiz Pérez")
            type("RFC", "RUPP850101AB2")
            click("Siguiente")
            waitFor("Paso 2 de 7: Responsable")
            type("Nombre del responsable", "Pedro Ruiz")
            type("Correo electrónico", "pedro.ruiz@docar.test")
            click("Siguiente")
            waitFor("Captura un teléfono o WhatsApp.")
            type("Teléfono", "9981112233")
            click("Siguiente")
            waitFor("Paso 3 de 7: Dirección y ubicación")
        }
        // Leaving mid-way and coming back resumes the stored draft at its step.
        val scenario = launch()
        waitFor("Servidor disponible")
        click("Registrar mi taller")
        waitFor("Paso 3 de 7: Dirección y ubicación")
        // Going back to step 2 shows the e-mail typed before closing, which proves the draft kept
        // the fields and not only the step.
        click("Anterior")
        waitFor("pedro.ruiz@docar.test")
        click("Siguiente")
        finishWizard(scenario)
        // The last application is the one just sent; its body's "name" field must hold the trade
        // name typed in step 1.
        val application = synchronized(backend) { backend.workshops.registration.applications.last() }
        assertEquals("Taller Ruiz", application.body.get("name").asString)
        assertEquals(2, application.photos.size)
        waitFor("Folio: ${application.reference}")
        click("Continuar")
        waitFor("Iniciar sesión")
    }

    @Test
    fun aSessionWithRegistrationPendingRegistersAndReachesThePanel() {
        val account = synchronized(backend) {
            // Company fields empty and registrationRequired set, so sign-in leads into the wizard
            // instead of the panel.
            backend.auth.addAccount("Sofía Torres", "sofia@docar.test", "SofiaTorres2026", "", "", "", registrationRequired = true)
        }
        val scenario = launch()
        signIn("sofia@docar.test", "SofiaTorres2026")
        waitFor("Paso 1 de 7: Datos del taller")
        type("Nombre comercial", "Taller Torres")
        type("Nombre o razón social", "Sofía Torres Luna")
        type("RFC", "TOLS900202CD3")
        click("Siguiente")
        // The session's name and e-mail are already in.
        waitFor("sofia@docar.test")
        // A WhatsApp number satisfies the phone-or-WhatsApp rule of step 2.
        type("WhatsApp", "9987776655")
        click("Siguiente")
        finishWizard(scenario)
        click("Continuar")
        waitFor("Servicios activos")
        // Read under the lock because the backend updates this account when the application is
        // sent.
        assertFalse(synchronized(backend) { account.registrationRequired })
        assertEquals("Taller Torres", synchronized(backend) { account.companyName })
    }
}
