package autos.docar.talleres.feature.dashboard

/** Resultado de un lote de evidencia fotografica. */
data class BulkSaveResult(
    val saved: Int,
    val failedIds: List<Long>,
    val cancelled: Boolean
)
