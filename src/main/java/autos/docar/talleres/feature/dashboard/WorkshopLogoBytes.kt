/*
 * Reads all bytes behind a content URI into memory in chunks, throwing IllegalArgumentException
 * once the total would pass 1,572,864 bytes (1.5 × 1024 × 1024).
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.IOException

internal fun readWorkshopLogoBytes(application: Application, uri: Uri): ByteArray {
    return application.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // 1.5 MB upper limit for the logo
            require(output.size() + read <= 1_572_864) { "El logotipo debe pesar hasta 1.5 MB." }
            // The check runs before each write, so exactly 1,572,864 bytes pass and one byte more
            // fails.
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: throw IOException("No fue posible leer el logotipo.")
}
