/*
 * Checks that the home dashboard's active count equals the backend's count of services not yet
 * delivered, that it rises by one after a planted service and a refresh, and that a refresh
 * rejected for an expired session shows its message while the dashboard stays.
 */
package autos.docar.talleres

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Test

class PanelTest : AppTest() {
    /**
     * Read in the unmerged tree, where the tagged count node keeps its own text.
     */
    private fun activeCount() = compose.onNodeWithTag("home_active-count", useUnmergedTree = true)

    @Test
    fun homeShowsTheWorkshopsDashboardAndRefreshes() {
        launch()
        signIn()
        waitFor("Servicios activos")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val before = synchronized(backend) { backend.workshops.workshopOf(account.companyId).services.count { it.state != "delivered" } }
        activeCount().assertTextEquals("$before")
        backend.workshops.addService(account.companyId, "Rosa Díaz", "Toyota", "Corolla", 2021, "Cambio de aceite")
        click("Actualizar")
        // assertTextEquals throws until the refresh lands, so it is retried under runCatching.
        compose.waitUntil(15_000) { runCatching { activeCount().assertTextEquals("${before + 1}") }.isSuccess }
    }

    @Test
    fun aFailedRefreshShowsTheMessageAndKeepsTheDashboard() {
        launch()
        signIn()
        waitFor("Servicios activos")
        // With every session dropped, the next request made with the stored session is rejected.
        synchronized(backend) { backend.auth.sessions.clear() }
        click("Actualizar")
        waitFor("Tu sesión expiró. Ingresa nuevamente.")
        waitFor("Servicios activos")
    }
}
