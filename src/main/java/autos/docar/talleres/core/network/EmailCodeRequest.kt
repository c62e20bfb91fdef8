package autos.docar.talleres.core.network

/**
 * Asks for a sign-up code; only the e-mail travels, the name and password wait for the verify call.
 */
data class EmailCodeRequest(
    val email: String,
)
