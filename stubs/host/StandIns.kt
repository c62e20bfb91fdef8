/*
 * Starts what the host run puts in place of a device and a backend: the Android keystore
 * stand-in, Google's sign-in stand-in as the device's credential provider (the host run's
 * manifest names it), and the backend stand-in on 127.0.0.1, whose address becomes the app's setting
 * docar.api (read by BuildConfig.API_BASE_URL). With -Ddocar.backend=off no backend starts and
 * docar.api points at a loopback port where nothing listens, so the app finds the server down.
 * PdfPreviewService is bound as Android binds a service in its own process: each message crosses
 * with its own copies of the file descriptors it carries. The folder picker's storage is the
 * documents stand-in.
 */
package stubs.host

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.IMessenger
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import autos.docar.talleres.core.pdf.PdfPreviewService
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.backend.BackendStandIn
import stubs.documents.DocumentsStandIn
import stubs.google.GoogleSignInStandIn
import stubs.keystore.AndroidKeyStoreStandIn

object StandIns {
    val backend: BackendStandIn by lazy { BackendStandIn().apply { googleKey = GoogleSignInStandIn.publicKey } }

    fun start() {
        AndroidKeyStoreStandIn.install()
        supplyLocation()
        // A device without Android 14's credential service: Credential Manager then asks the
        // provider that the manifest names, Google's sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        bindPdfPreviewService()
        DocumentsStandIn.install()
        // The backend stand-in answers the client bridge, so the host run offers it unless
        // -Ddocar.clients says otherwise (BuildConfig.DOCAR_CLIENT_INTEGRATION).
        if (System.getProperty("docar.clients") == null) System.setProperty("docar.clients", "true")
        if (System.getProperty("docar.api") != null) return
        val url = if (System.getProperty("docar.backend") == "off") {
            "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/mobile/api/v1/"
        } else {
            backend.baseUrl
        }
        System.setProperty("docar.api", url)
    }

    /**
     * The device's GPS as the registration wizard finds it: location permission granted, location
     * and GPS on, and a fix from now. Robolectric's getCurrentLocation answers at once with a last
     * location under 10 s old; simulateLocation also answers a request already waiting.
     */
    fun supplyLocation(latitude: Double = 21.1619, longitude: Double = -86.8515) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(true)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun bindPdfPreviewService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PdfPreviewService::class.java)
        val service = Messenger(Robolectric.buildService(PdfPreviewService::class.java, intent).create().get().onBind(intent))
        val crossing = object : IMessenger.Stub() {
            override fun send(message: Message) {
                val copy = Message.obtain(message)
                for (key in listOf("source", "output")) {
                    copy.data.getParcelable(key, ParcelFileDescriptor::class.java)?.let { copy.data.putParcelable(key, it.dup()) }
                }
                service.send(copy)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, crossing)
    }
}
