package autos.docar.talleres.core.pdf

/**
 * The user's text for a failed preview: a PdfPreviewException by its reason, anything else as a
 * damaged or unreadable file.
 */
internal fun pdfPreviewMessage(error: Throwable): String = when ((error as? PdfPreviewException)?.reason) {
    "unavailable" -> "El visor de PDF no está disponible. Intenta nuevamente."
    "timeout" -> "El PDF tardó demasiado en abrir. Intenta nuevamente."
    "memory" -> "El PDF es demasiado pesado para mostrarlo en este dispositivo."
    "large" -> "El PDF supera el tamaño máximo de 50 MB."
    "pages" -> "El PDF tiene demasiadas páginas para mostrarlo."
    "incomplete" -> "El PDF llegó incompleto. Vuelve a intentarlo."
    "protected" -> "El PDF está protegido con contraseña y no se puede mostrar."
    else -> "El archivo no es un PDF válido o está dañado."
}

internal fun PdfPreviewException.pdfPreviewMessage(): String = pdfPreviewMessage(this)
