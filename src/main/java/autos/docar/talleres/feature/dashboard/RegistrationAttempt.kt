/*
 * Holds a request id paired with its JSON body.
 */
package autos.docar.talleres.feature.dashboard

data class RegistrationAttempt(val requestId: String, val json: String)
