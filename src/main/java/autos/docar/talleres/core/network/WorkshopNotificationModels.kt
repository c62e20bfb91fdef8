/*
 * Formats notice data for display as a capped badge label and a Spanish summary of a notice's
 * kinds.
 */
package autos.docar.talleres.core.network

fun noticeBadgeText(count: Int?): String? {
    // Null, zero or negative counts show no badge, and 42 shows "42" while 100 shows "99+".
    if (count == null || count <= 0) {
        return null
    }
    return if (count > 99) "99+" else "$count"
}

/**
 * Unmatched kinds share the fallback label, and distinct() drops repeats, so ["entrega", "x", "y"]
 * gives "Entrega registrada · Servicio actualizado", while an empty list gives "".
 */
fun WorkshopNotice.description(): String =
    kinds.map { kind ->
        when (kind) {
            "entrega" -> "Entrega registrada"
            "evidencia" -> "Evidencias actualizadas"
            "registro" -> "Nuevo servicio"
            "presupuesto" -> "Presupuesto actualizado"
            "mensaje" -> "Mensaje nuevo"
            else -> "Servicio actualizado"
        }
    }.distinct().joinToString(" · ")
