/*
 * Writes an evidence response body to a file named by its id in the given directory on the IO
 * dispatcher, and returns that file.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopEvidenceData

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

internal suspend fun savePreviewFile(directory: File, evidence: WorkshopEvidenceData, body: ResponseBody): File =
    withContext(Dispatchers.IO) {
        // The name is only the id plus .jpg, so a later call for the same id overwrites the
        // earlier file.
        File(directory, "${evidence.id}.jpg").also { file ->
            body.use { responseBody -> responseBody.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } } }
        }
    }
