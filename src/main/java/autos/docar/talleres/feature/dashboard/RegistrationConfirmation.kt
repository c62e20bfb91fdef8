/*
 * Holds a numeric id and a reference string.
 */
package autos.docar.talleres.feature.dashboard

data class RegistrationConfirmation(val id: Long, val reference: String)
