/*
 * Models a registration request's four outcomes: a saved confirmation, a rejection with its
 * message, or one of two dataless states.
 */
package autos.docar.talleres.feature.dashboard

internal sealed interface RegistrationReply {
    data class Saved(val service: RegistrationConfirmation) : RegistrationReply
    data class Rejected(val message: String) : RegistrationReply
    data object Missing : RegistrationReply
    data object Unavailable : RegistrationReply
}
