/*
 * Keeps a registration attempt per owner key; read returns null when none is stored.
 */
package autos.docar.talleres.feature.dashboard

internal interface RegistrationStore {
    fun read(owner: String): RegistrationAttempt?
    fun save(owner: String, attempt: RegistrationAttempt)
    fun clear(owner: String)
}
