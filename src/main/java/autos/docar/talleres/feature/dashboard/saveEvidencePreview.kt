/*
 * Copies an evidence response body into a preview file under the app's cache directory on the IO
 * dispatcher, and returns that file.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application

import autos.docar.talleres.core.network.WorkshopEvidenceData

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

internal suspend fun saveEvidencePreview(model: WorkshopPanelViewModel, evidence: WorkshopEvidenceData, body: ResponseBody): File =
    withContext(Dispatchers.IO) {
        val folder = File(model.getApplication<Application>().cacheDir, "evidence-preview").apply { mkdirs() }
        // Characters outside letters, digits, dot, underscore and dash become dashes, then the
        // ends are trimmed and the name is cut to 100 characters; "foto 1.jpg" becomes
        // "foto-1.jpg", and "***" falls back to evidencia-id.
        val safe = evidence.filename.replace(Regex("[^A-Za-z0-9._-]"), "-").trim('-', '.').take(100).ifBlank { "evidencia-${evidence.id}" }
        // The id prefix keeps same-named evidence apart, and the body, input stream and file are
        // each closed once the copy ends.
        File(folder, "${evidence.id}-$safe").also { file -> body.use { response -> response.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } } } }
    }
