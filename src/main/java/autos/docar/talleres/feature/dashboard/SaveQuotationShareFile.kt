/*
 * Copies a quotation PDF body into the app cache, in a folder per quotation id, and returns that
 * file.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application

import autos.docar.talleres.core.network.WorkshopQuotationData

import java.io.File

import okhttp3.ResponseBody

internal suspend fun WorkshopPanelViewModel.saveQuotationShareFile(
    quote: WorkshopQuotationData,
    filename: String,
    pdfBody: ResponseBody
): File {
    val directory = File(getApplication<Application>().cacheDir, "quotations/${quote.id}")
    // The result of mkdirs is ignored, so an existing folder is fine.
    directory.mkdirs()
    val file = File(directory, filename)
    // Both streams are closed even if copying throws, and a file of the same name is overwritten.
    pdfBody.byteStream().use { source ->
        file.outputStream().use { destination ->
            source.copyTo(destination)
        }
    }
    return file
}
