/*
 * Copies one workshop evidence photo into a chosen document tree. The photo is downloaded with the
 * auth token and prepared in the app cache, then its single file is saved to the destination, and
 * the prepared data is discarded on the IO dispatcher.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.content.ContentResolver
import android.net.Uri

import autos.docar.talleres.core.network.WorkshopEvidenceData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WorkshopPanelViewModel.shareEvidencePhoto(
    photo: WorkshopEvidenceData,
    destinationContentResolver: ContentResolver?,
    destinationTreeUri: Uri,
    authToken: String
) {
    val prepared = prepareEvidenceShare(
        getApplication<Application>().cacheDir,
        listOf(photo)
    ) { photo -> fetchWorkshopEvidenceContent(authToken, photo.id) }
    try {
        // A null resolver throws here, and so does any prepared file count other than one; the
        // finally block still discards the prepared data.
        saveEvidenceOriginal(destinationContentResolver!!, destinationTreeUri, prepared.files.single())
    } finally {
        // The prepared share is released whether or not the copy succeeded.
        withContext(Dispatchers.IO) {
            discardPreparedEvidence(prepared)
        }
    }
}
