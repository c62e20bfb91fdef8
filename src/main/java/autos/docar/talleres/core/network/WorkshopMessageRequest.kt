/*
 * A single text message, sent under the JSON key message.
 */
package autos.docar.talleres.core.network

data class WorkshopMessageRequest(
    val message: String,
)
