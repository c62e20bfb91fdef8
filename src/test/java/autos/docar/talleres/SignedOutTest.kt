/*
 * Covers the signed-out start and the account flows. The tests check the sign-in screen, sign-in
 * and sign-out, the app's own message for empty fields and the server's for a wrong password, and
 * a stored session across relaunches, including a server that is briefly down and a session the
 * server dropped. They also cover sign-up and password reset by mailed code, mobile access
 * recovery with a mismatching and then the registered phone, and Google sign-in. launch().use
 * closes each scenario so the next launch starts fresh.
 */
package autos.docar.talleres

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class SignedOutTest : AppTest() {
    @Test
    fun startShowsSignInWithServerAndOptions() {
        launch()
        waitFor("Servidor disponible")
        compose.onNodeWithText("Iniciar sesión").assertIsDisplayed()
        compose.onNodeWithText("Ingresar").assertIsDisplayed()
        // Only checked to exist, since it may lie below the visible area.
        compose.onNodeWithText("Crear cuenta con código por correo").assertExists()
    }

    @Test
    fun signInAndOut() {
        launch()
        signIn()
        waitFor("Laura Méndez")
        click("Cerrar sesión")
        waitFor("Iniciar sesión")
    }

    @Test
    fun signInErrorsShowTheServersAndTheAppsMessages() {
        launch()
        waitFor("Servidor disponible")
        click("Ingresar")
        // Empty fields are refused by the app itself before any request.
        waitFor("Captura tu correo y contraseña.")
        // Dismisses the message so the form can be filled.
        click("Cerrar")
        signIn(password = "incorrecta1234")
        waitFor("El correo o la contraseña no son válidos.")
    }

    @Test
    fun startRestoresAStoredSessionAndClearsOneTheServerForgot() {
        launch().use {
            signIn()
            waitFor("Cerrar sesión")
        }
        launch().use { waitFor("Laura Méndez") }
        // A server briefly down is no rejection: the stored session comes back once it answers.
        backend.unavailable = true
        try {
            launch().use { waitFor("El servicio no está disponible por el momento.") }
        } finally {
            backend.unavailable = false
        }
        launch().use { waitFor("Laura Méndez") }
        synchronized(backend) { backend.auth.sessions.clear() }
        // The stored session is now unknown to the server, so startup reports it expired; the
        // launch after that finds no session and shows sign-in.
        launch().use { waitFor("Tu sesión expiró. Ingresa nuevamente.") }
        launch().use {
            waitFor("Servidor disponible")
            compose.onNodeWithText("Iniciar sesión").assertIsDisplayed()
        }
    }

    @Test
    fun signUpByEmailCode() {
        launch()
        waitFor("Servidor disponible")
        click("Crear cuenta con código por correo")
        type("Nombre", "Pedro Ruiz")
        type("Correo electrónico", "pedro@docar.test")
        type("Contraseña", "PedroRuiz2026")
        click("Enviar código")
        waitFor("p***@docar.test", substring = true)
        // A wrong code first, refused; mailedCode then supplies the one the backend actually sent.
        type("Código de 6 dígitos", "000000")
        click("Verificar y crear cuenta")
        waitFor("El código no es correcto.")
        type("Código de 6 dígitos", mailedCode("pedro@docar.test"))
        click("Verificar y crear cuenta")
        waitFor("Pedro Ruiz")
    }

    @Test
    fun passwordResetBySupportCode() {
        synchronized(backend) { backend.auth.addAccount("Ana Soto", "ana@docar.test", "AnaSoto2025x", "Taller Soto", "SOAA800101AB1", "5511112222") }
        launch()
        waitFor("Servidor disponible")
        click("Olvidé mi contraseña")
        type("Correo de tu cuenta", "ana@docar.test")
        click("Enviar código")
        waitFor("Código de 6 dígitos")
        type("Código de 6 dígitos", mailedCode("ana@docar.test"))
        type("Nueva contraseña", "AnaNueva2026x")
        click("Cambiar contraseña")
        waitFor("Ana Soto")
        click("Cerrar sesión")
        signIn("ana@docar.test", "AnaNueva2026x")
        waitFor("Ana Soto")
    }

    @Test
    fun mobileAccessRecoveryRecoversOrGoesToManualReview() {
        launch()
        waitFor("Servidor disponible")
        click("Recuperar acceso del celular")
        type("Correo de la cuenta", "taller@docar.test")
        type("RFC del taller", "MEGL800101AB1")
        // A phone other than the registered one leads to the verified-e-mail result instead of a
        // sign-in.
        type("Teléfono registrado", "55 9999 0000")
        type("Motivo", "Cambié de celular")
        click("Enviar código")
        waitFor("Enviamos un código a tu correo.")
        type("Código de 6 dígitos", mailedCode("taller@docar.test"))
        click("Verificar")
        waitFor("Correo verificado", substring = true)
        // The same form again, now with the registered phone.
        type("Teléfono registrado", "(55) 1234-5678")
        click("Enviar código")
        waitFor("Enviamos un código a tu correo.")
        type("Código de 6 dígitos", mailedCode("taller@docar.test"))
        click("Verificar")
        waitFor("Laura Méndez")
    }

    @Test
    fun googleSignInWithTheDevicesAccount() {
        launch()
        waitFor("Servidor disponible")
        click("Ingresar con Google")
        waitFor("Laura Méndez")
        compose.onNodeWithText("laura.mendez.taller@gmail.com").assertExists()
    }
}
