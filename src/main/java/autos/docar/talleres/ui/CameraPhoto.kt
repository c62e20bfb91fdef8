/*
 * Pairs a photo's content Uri with its backing File.
 */
package autos.docar.talleres.ui

import android.net.Uri
import java.io.File

internal data class CameraPhoto(val uri: Uri, val file: File)
