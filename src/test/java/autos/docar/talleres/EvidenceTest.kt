package autos.docar.talleres

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EvidenceTest : AppTest() {
    @Test
    fun aFileAddedToAServiceIsQueuedAndUploaded() {
        val scenario = launch()
        signIn()
        waitFor("Servicios activos")
        click("Servicios")
        click("Jorge Ramírez", substring = true)
        type("Título de la evidencia", "Orden firmada")
        click("Agregar archivos")
        val bytes = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".toByteArray()
        scenario.onActivity { activity ->
            // The user picks a PDF in the system's document picker.
            val file = File(activity.cacheDir, "evidence-preview/orden.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("Evidencias (1)")
        val account = synchronized(backend) { backend.auth.account("taller@docar.test")!! }
        val stored = synchronized(backend) { backend.workshops.workshopOf(account.companyId).evidence.single() }
        assertArrayEquals(bytes, stored.content)
    }
}
