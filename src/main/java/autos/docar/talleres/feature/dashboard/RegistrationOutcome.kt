/*
 * Carries an optional confirmation, pending attempt or error message.
 */
package autos.docar.talleres.feature.dashboard

data class RegistrationOutcome(
    val saved: RegistrationConfirmation? = null,
    val pending: RegistrationAttempt? = null,
    val error: String? = null,
)
