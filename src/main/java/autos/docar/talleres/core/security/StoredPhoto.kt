/*
 * A photo imported by SecurePhotoStore: where its encrypted JPEG lives, a small Base64 JPEG
 * thumbnail kept in memory for display, and the file name to send with the upload.
 */
package autos.docar.talleres.core.security

data class StoredPhoto(
    val encryptedPath: String,
    val thumbnailBase64: String,
    val filename: String,
)
