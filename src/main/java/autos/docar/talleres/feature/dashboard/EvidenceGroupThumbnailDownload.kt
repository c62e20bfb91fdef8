/*
 * Streams a downloaded evidence-group thumbnail into the given target file from a coroutine,
 * closing the response body and both streams, then returns the file.
 */
package autos.docar.talleres.feature.dashboard

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

private class EvidenceGroupThumbnailDownload(
    private val body: ResponseBody,
    private val target: File,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        body.use { response -> response.byteStream().use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } } }
        return target
    }
}
