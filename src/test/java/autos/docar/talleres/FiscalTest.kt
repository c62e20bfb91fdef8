/*
 * Tests the fiscal tab of the workshop profile: saving tax data, checking a certificate and key
 * against their password, requesting and cancelling an issuer change, and refreshing the stamp
 * balance. openFiscal creates a fresh account per test, configures its fiscal record on the
 * backend when asked, signs in, and waits for a tagged control that shows the tab is ready. tag
 * and field reach controls by test tag: they wait until the control is enabled, scroll to it, then
 * click it or replace its text. Tests that turn off fiscal.onboarding set it back in finally,
 * since the backend is shared.
 */
package autos.docar.talleres

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import org.junit.Test

class FiscalTest : AppTest() {
    /**
     * A getter, so each use reads the backend's current fiscal object.
     */
    private val fiscal get() = backend.workshops.fiscal

    /** A workshop of the test's own, on its fiscal tab. */
    private fun openFiscal(email: String, configured: Boolean, ready: String): ActivityScenario<MainActivity> {
        // Each test passes its own address, so accounts do not clash on the shared backend; the
        // empty fourth argument gives the workshop no RFC.
        val account = synchronized(backend) { backend.auth.addAccount("Laura Méndez", email, "Docar2026segura", "Taller Méndez", "", "5511122233") }
        if (configured) synchronized(backend) { fiscal.configure(account.companyId) }
        val scenario = launch()
        signIn(email)
        waitFor("Servicios activos")
        click("Taller")
        compose.onNodeWithTag("profile_fiscal_tab").performClick()
        // The ready tag differs per test because each waits for the first control it uses.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(ready)).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /** A configured workshop's tab asks for its stamp balance on opening; its controls wait for the answer. */
    private fun tag(tag: String) = waitForEnabled(tag).also { compose.onNodeWithTag(tag).performScrollTo().performClick() }

    /**
     * Same wait-and-scroll as tag, but it replaces the field's whole text instead of clicking.
     */
    private fun field(tag: String, text: String) = waitForEnabled(tag).also { compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text) }

    @Test
    fun theTaxDataIsSavedAndAWrongRfcShowsTheAppsMessage() {
        // Onboarding is turned off here and restored in finally, even if an assertion fails.
        fiscal.onboarding = false
        try {
            openFiscal("fiscal-1@docar.test", configured = false, ready = "fiscal_save")
            field("fiscal_legal_name", "LAURA MENDEZ GARCIA")
            // An eight-character RFC must be rejected on format before the full one is typed.
            field("fiscal_rfc", "MEGL8001")
            waitFor("Revisa el formato del RFC.")
            field("fiscal_rfc", "MEGL800101AB1")
            tag("fiscal_regime")
            click("General de Ley Personas Morales", substring = true)
            field("fiscal_street", "Reforma 123")
            field("fiscal_city", "Cuauhtémoc")
            tag("fiscal_state")
            click("Aguascalientes", substring = true)
            field("fiscal_zip", "06600")
            tag("fiscal_save")
            waitFor("Datos guardados en la empresa de tu taller.")
            waitFor("MEGL800101AB1", substring = true)
            val saved = synchronized(backend) { fiscal.recordOf(backend.auth.account("fiscal-1@docar.test")!!.companyId) }
            org.junit.Assert.assertEquals("06600", saved.data["zip"])
        } finally {
            fiscal.onboarding = true
        }
    }

    @Test
    fun aCertificateAndKeyAreCheckedWithTheirPassword() {
        val dir = Files.createTempDirectory("csd").toFile()
        // check throws if any openssl command exits with a nonzero code; its error output is
        // merged into standard output.
        fun openssl(vararg args: String) = check(ProcessBuilder("openssl", *args).directory(dir).redirectErrorStream(true).start().waitFor() == 0)
        // A self-signed RSA certificate with the RFC in x500UniqueIdentifier and a fixed serial,
        // together with its unencrypted key.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "plain.pem", "-out", "cert.pem", "-days", "730",
            "-subj", "/CN=LAURA MENDEZ GARCIA/x500UniqueIdentifier=MEGL800101AB1", "-set_serial", "0x3330303031303030303030353030303033343136")
        openssl("x509", "-in", "cert.pem", "-outform", "DER", "-out", "csd.cer")
        // The key is converted to encrypted DER PKCS#8 with AES-256-CBC, under the password typed
        // later in the test.
        openssl("pkcs8", "-topk8", "-in", "plain.pem", "-outform", "DER", "-out", "csd.key", "-v2", "aes-256-cbc", "-passout", "pass:12345678a")
        val scenario = openFiscal("fiscal-2@docar.test", configured = true, ready = "fiscal_cer")
        tag("fiscal_cer")
        pick(scenario, "csd.cer", File(dir, "csd.cer").readBytes())
        tag("fiscal_key")
        pick(scenario, "csd.key", File(dir, "csd.key").readBytes())
        // A wrong password comes first: the app must report it and enable the password field
        // again.
        type("Contraseña privada del CSD", "mala")
        tag("fiscal_consent")
        tag("fiscal_upload")
        waitFor("La contraseña no abre la llave privada. Revísala e intenta de nuevo.")
        waitForEnabled("fiscal_password")
        type("Contraseña privada del CSD", "12345678a")
        // Consent and upload are repeated with the correct password.
        tag("fiscal_consent")
        tag("fiscal_upload")
        // Success shows the certificate's number and the result of the local check.
        waitFor("30001000000500003416", substring = true)
        waitFor("Comprobación local correcta", substring = true)
    }

    @Test
    fun anIssuerChangeRequestGoesPendingAndCanBeCancelled() {
        fiscal.onboarding = false
        try {
            openFiscal("fiscal-4@docar.test", configured = true, ready = "issuer_request")
            tag("issuer_request")
            waitFor("Solicitar cambio de titular fiscal")
            field("fiscal_legal_name", "TALLERES MENDEZ SA DE CV")
            field("fiscal_rfc", "TME240101AB1")
            tag("fiscal_regime")
            click("General de Ley Personas Morales", substring = true)
            field("fiscal_street", "Reforma 123")
            field("fiscal_city", "Cuauhtémoc")
            tag("fiscal_state")
            click("Aguascalientes", substring = true)
            field("fiscal_zip", "06600")
            field("issuer_reason", "La empresa del taller cambió de razón social.")
            tag("issuer_consent")
            tag("fiscal_save")
            waitFor("Solicitud enviada", substring = true)
            tag("issuer_cancel")
            // Cancelling asks for confirmation, and afterwards the company data must be unchanged.
            click("Confirmar")
            waitFor("Solicitud cancelada. Tu empresa no cambió.")
        } finally {
            fiscal.onboarding = true
        }
    }

    @Test
    fun theBalanceShowsTheProvidersFigure() {
        val account = "fiscal-3@docar.test"
        openFiscal(account, configured = true, ready = "fiscal_balance_refresh")
        // Once the balance asked for on opening has come, only the button can bring the new figure.
        waitForEnabled("fiscal_balance_refresh")
        synchronized(backend) { fiscal.recordOf(backend.auth.account(account)!!.companyId).stamps = 37 }
        tag("fiscal_balance_refresh")
        // assertTextContains throws until the figure shows 37, and runCatching turns it into a
        // condition waitUntil can poll.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("fiscal_balance_quantity").assertTextContains("37") }.isSuccess }
    }
}
