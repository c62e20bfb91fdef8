/*
 * Suspending calls that submit an attempt or look one up by id.
 */
package autos.docar.talleres.feature.dashboard

internal interface RegistrationTransport {
    suspend fun submit(attempt: RegistrationAttempt): RegistrationReply
    suspend fun lookup(id: String): RegistrationReply
}
