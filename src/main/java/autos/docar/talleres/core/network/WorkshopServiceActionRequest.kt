/*
 * Pairs an action name with a note for an action request.
 */
package autos.docar.talleres.core.network

data class WorkshopServiceActionRequest(
    val action: String,
    val note: String
)
