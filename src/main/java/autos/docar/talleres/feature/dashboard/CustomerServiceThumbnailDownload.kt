/*
 * Copies a downloaded thumbnail body into a target file chosen by the caller when invoked from a
 * coroutine, then returns that file.
 */
package autos.docar.talleres.feature.dashboard

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

private class CustomerServiceThumbnailDownload(
    private val body: ResponseBody,
    private val target: File,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        // The target is truncated before copying, so its earlier contents are replaced.
        body.byteStream().use { src -> FileOutputStream(target).use { out -> src.copyTo(out) } }
        return target
    }
}
