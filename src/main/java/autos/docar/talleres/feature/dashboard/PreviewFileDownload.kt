/*
 * Saves a downloaded evidence item into the given directory, closing the response and both streams
 * once the copy ends, then returns the file.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

private class PreviewFileDownload(
    private val directory: File,
    private val item: WorkshopEvidenceData,
    private val body: ResponseBody,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        // The file name is the item id plus .jpg, so a new download of the same id replaces the
        // earlier file.
        val target = File(directory, "${item.id}.jpg")
        body.use { response -> response.byteStream().use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } } }
        return target
    }
}
