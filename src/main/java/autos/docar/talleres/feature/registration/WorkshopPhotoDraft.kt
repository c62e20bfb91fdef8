/*
 * One imported photo in the draft; each instance gets a random requestUuid that identifies it for
 * removal, cover choice and upload.
 */
package autos.docar.talleres.feature.registration

import java.util.UUID

data class WorkshopPhotoDraft(
    val requestUuid: String = UUID.randomUUID().toString(),
    val encryptedPath: String,
    val thumbnailBase64: String,
    val filename: String,
    val title: String,
    val description: String = "",
    val capturedAt: String,
    val isCover: Boolean = false
)
