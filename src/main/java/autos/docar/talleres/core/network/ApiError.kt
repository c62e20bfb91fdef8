package autos.docar.talleres.core.network

/**
 * The envelope's error part: a stable code and a message meant for the user.
 */
data class ApiError(
    val code: String,
    val message: String,
)
