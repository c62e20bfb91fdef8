/*
 * Covers the messages screen and the notice badge. One test sends a message after an empty one is
 * refused, and it polls the backend until exactly one matching message exists. The other plants
 * two support notices, relaunches so that they are fetched, and reads the badge from the
 * activity's WorkshopNotificationsViewModel through noticeBadgeText. It then views each notice and
 * refreshes until the badge clears and the backend holds one receipt per notice.
 */
package autos.docar.talleres

import androidx.lifecycle.ViewModelProvider
import autos.docar.talleres.feature.dashboard.WorkshopNotificationsViewModel
import autos.docar.talleres.core.network.noticeBadgeText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test

class MessagesTest : AppTest() {
    private val companyId get() = synchronized(backend) { backend.auth.account("taller@docar.test")!!.companyId }

    /**
     * The home tile is reached by its tag and scrolled into view first, since it may lie below the
     * fold.
     */
    private fun openMessages() {
        compose.onNodeWithTag("home_messages").performScrollTo().performClick()
        waitFor("Mensaje para Docar")
    }

    @Test
    fun aMessageIsSentAndAnEmptyOneRefused() {
        launch()
        signIn()
        waitFor("Servicios activos")
        openMessages()
        click("Enviar mensaje")
        waitFor("Escribe un mensaje antes de enviarlo.")
        type("Mensaje para Docar", "¿Pueden revisar mi facturación?")
        click("Enviar mensaje")
        // Counts exact matches sent by the workshop, so a duplicate send would make it 2 and the
        // wait below would time out.
        fun sent() = synchronized(backend) { backend.workshops.workshopOf(companyId).messages.count { it.fromWorkshop && it.body == "¿Pueden revisar mi facturación?" } }
        compose.waitUntil(15_000) { sent() == 1 }
        // The message shows in the conversation.
        compose.waitUntil(15_000) {
            // The draft may still sit in the text field, so nodes with a set-text action are
            // excluded and only the shown message counts.
            compose.onAllNodes(hasText("¿Pueden revisar mi facturación?") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun noticesShowABadgeThatClearsOnceTheyAreSeen() {
        val first = launch()
        signIn()
        waitFor("Servicios activos")
        // Planted after the first launch had already loaded, which is why the app is closed and
        // launched again.
        repeat(2) { backend.workshops.notifications.supportMessage(companyId, "Aviso ${it + 1} de soporte") }
        // The app opened again asks for the notices; the navigation badge shows their count.
        first.close()
        val scenario = launch()
        waitFor("Servicios activos")
        fun badge(): String? {
            var text: String? = null
            // onActivity runs on the main thread and hands the text out through a captured var; a
            // null snapshot gives noticeBadgeText a null count.
            scenario.onActivity { text = noticeBadgeText(ViewModelProvider(it)[WorkshopNotificationsViewModel::class.java].state.value.snapshot?.counts?.messages) }
            return text
        }
        compose.waitUntil(15_000) { badge() == "2" }
        openMessages()
        // Each message counts as seen once it has stayed on screen; a view seen while a sync runs
        // goes with the next one.
        for (text in listOf("Aviso 2 de soporte", "Aviso 1 de soporte")) {
            waitFor(text)
            compose.onNodeWithText(text).performScrollTo()
            // The test clock is moved on 1 second with the notice in view, so that its time on
            // screen elapses.
            compose.mainClock.advanceTimeBy(1_000)
        }
        // Refreshing (again, if a sync was running) sends the views that wait.
        for (attempt in 1..5) {
            compose.onNodeWithText("Actualizar").performScrollTo().performClick()
            // runCatching turns a 3-second timeout into a failed attempt, so up to five refreshes
            // are tried before the assert below decides.
            if (runCatching { compose.waitUntil(3_000) { badge() == null } }.isSuccess) break
        }
        assertEquals(null, badge())
        // The set keeps a receipt sent twice from counting twice; exactly two ids must start with
        // "message-".
        val receipts = synchronized(backend) { backend.workshops.notifications.boards.getValue(companyId).receipts.map { it.first }.toSet() }
        assertEquals(2, receipts.count { it.startsWith("message-") })
    }
}
