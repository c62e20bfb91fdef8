package autos.docar.talleres.core.network

/**
 * The server reports itself available with status "ok".
 */
data class HealthData(
    val status: String,
)
