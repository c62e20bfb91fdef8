/*
 * A workshop alert made of a level string, a title and message text.
 */
package autos.docar.talleres.core.network

data class WorkshopAlertData(
    val level: String,
    val title: String,
    val message: String,
)
