/*
 * Error raised when a selected photo cannot be prepared; it keeps the evidence id.
 */
package autos.docar.talleres.feature.dashboard

import java.io.IOException

class EvidenceFileException(val evidenceId: Long, cause: Exception) : IOException("No se pudo preparar la foto seleccionada", cause)
