package autos.docar.talleres.feature.dashboard

import android.content.ContentResolver
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the export folder for the bulk state's service id under the destination Uri on the IO
 * dispatcher, and returns the new folder's Uri.
 */
private suspend fun exportFolder(resolver: ContentResolver?, destination: Uri, current: BulkEvidenceState): Uri =
    withContext(Dispatchers.IO) {
        createEvidenceExportFolder(resolver!!, destination, current.serviceId)
    }
