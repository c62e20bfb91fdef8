package autos.docar.talleres.core.network

/**
 * Logout's answer; the app reads nothing from it.
 */
data class LogoutData(
    val revoked: Boolean = false,
)
