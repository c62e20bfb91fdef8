/*
 * Writes one evidence photo's downloaded response body to disk as a coroutine-callable step, then
 * returns the written file.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

private class BulkPhotoFileDownload(
    private val directory: File,
    private val photo: WorkshopEvidenceData,
    private val body: ResponseBody,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        // The name comes from the photo id, so id 42 becomes 42.jpg, and an existing file with
        // that name is overwritten.
        val target = File(directory, "${photo.id}.jpg")
        body.use { response -> response.byteStream().use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } } }
        return target
    }
}
