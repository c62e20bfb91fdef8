/*
 * Covers the workshop profile screen, with each test adding an account of its own so that settings
 * changes stay out of the other tests. openProfile() signs that account in and opens the profile.
 * The tests check that a background is saved and an oversized logo refused, that the VAT rate
 * reaches the backend, that an unlink request can be cancelled, and that a client invitation shows
 * the backend's code.
 */
package autos.docar.talleres

import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class ProfileTest : AppTest() {
    /** A workshop of the test's own, so its settings don't reach the other tests'. */
    private fun openProfile(email: String): ActivityScenario<MainActivity> {
        synchronized(backend) { backend.auth.addAccount("Ana Ruiz", email, "Docar2026segura", "Taller Ruiz", "RUAA800101AB1", "5511122233") }
        val scenario = launch()
        signIn(email)
        waitFor("Servicios activos")
        click("Taller")
        waitFor("Fondo de inicio")
        return scenario
    }

    /**
     * A 400×300 RGB image encoded as PNG in memory, used as a valid background.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun theWorkshopsSettingsAreSavedAndShowAfterAReload() {
        val scenario = openProfile("perfil-1@docar.test")
        val companyId = synchronized(backend) { backend.auth.account("perfil-1@docar.test")!!.companyId }
        click("Elegir fondo")
        pick(scenario, "fondo.png", png)
        waitFor("El fondo de inicio del taller fue actualizado.")
        click("Agregar logotipo")
        // A 2,000,000-byte array that starts with the PNG, which puts it above the 1.5 MB limit
        // the message names.
        pick(scenario, "logo.png", ByteArray(2_000_000).also { png.copyInto(it) })
        waitFor("El logotipo debe pesar hasta 1.5 MB.")
        type("Tasa de IVA (%)", "8")
        click("Guardar IVA")
        waitFor("IVA guardado para nuevos presupuestos. Los anteriores no cambian.")
        // After the reload, "Quitar fondo" shows that the saved background came back from the
        // backend.
        click("Actualizar")
        waitFor("Quitar fondo")
        val settings = synchronized(backend) { backend.workshops.profiles.settingsOf(companyId) }
        assertNotNull(settings.background)
        // Typed as "8" and compared exactly, with a delta of 0.0.
        assertEquals(8.0, settings.vatRate, 0.0)
    }

    @Test
    fun anUnlinkRequestGoesPendingAndItsCancelClearsIt() {
        openProfile("perfil-2@docar.test")
        type("Motivo del cambio de cuenta", "Cambio de encargado")
        click("Solicitar desvinculación")
        waitFor("Solicitud de desvinculación pendiente", substring = true)
        click("Cancelar solicitud de desvinculación")
        waitFor("Solicitar desvinculación")
    }

    @Test
    fun theClientBridgeInvitesACustomerAndShowsTheInvitation() {
        openProfile("perfil-3@docar.test")
        val companyId = synchronized(backend) { backend.auth.account("perfil-3@docar.test")!!.companyId }
        val service = backend.workshops.addService(companyId, "Nora Paz", "Audi", "A3", 2020, "Servicio mayor", customerEmail = "nora.paz@example.com")
        click("Motora Clientes")
        click("Invitar · ${service.reference}")
        waitFor("nora.paz@example.com", substring = true)
        // The code is read from the backend's invitation for this service's id and must then
        // appear on screen.
        val code = synchronized(backend) { backend.workshops.clients.invitations.getValue(service.id).code }
        waitFor(code, substring = true)
        click("Cerrar invitación")
        // Once closed, the service's action becomes a renewal.
        waitFor("Renovar invitación · ${service.reference}")
    }
}
