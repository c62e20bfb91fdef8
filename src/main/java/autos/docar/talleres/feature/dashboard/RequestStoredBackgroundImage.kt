/*
 * Imports a picked image into photoStore under "background-" plus the request id, so id 42 gives
 * "background-42".
 */
package autos.docar.talleres.feature.dashboard

import android.net.Uri

import autos.docar.talleres.core.security.StoredPhoto

internal suspend fun WorkshopPanelViewModel.requestStoredBackgroundImage(
    requestId: String,
    uri: Uri
): StoredPhoto =
    photoStore.import(
        "background-$requestId",
        uri
    )
