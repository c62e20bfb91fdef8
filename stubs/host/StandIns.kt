/*
 * Starts what the host run puts in place of a device and a backend: the Android keystore
 * stand-in, and the backend stand-in on 127.0.0.1, whose address becomes the app's setting
 * docar.api (read by BuildConfig.API_BASE_URL). With -Ddocar.backend=off no backend starts and
 * docar.api points at a loopback port where nothing listens, so the app finds the server down.
 */
package stubs.host

import java.net.ServerSocket
import stubs.backend.BackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn

object StandIns {
    val backend: BackendStandIn by lazy { BackendStandIn() }

    fun start() {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("docar.api") != null) return
        val url = if (System.getProperty("docar.backend") == "off") {
            "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/mobile/api/v1/"
        } else {
            backend.baseUrl
        }
        System.setProperty("docar.api", url)
    }
}
