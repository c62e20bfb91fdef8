/*
 * Returns a stored background photo as Base64, read from its encrypted path.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.security.StoredPhoto

internal suspend fun WorkshopPanelViewModel.readBackgroundImageBase64(
    stored: StoredPhoto
): String = photoStore.readBase64(stored.encryptedPath)
