package autos.docar.talleres.feature.dashboard

/** Datos de un intento de facturacion. */
internal data class BillingAttempt(
    val id: String,
    val action: String,
    val recordId: Long,
    val serviceId: Long,
    val body: String,
    val session: String
)
