/*
 * Carries four service date labels as strings plus a timezone name; any value not supplied falls
 * back to Spanish placeholder text.
 */
package autos.docar.talleres.core.network

data class WorkshopServiceDates(
    val issued: String = "Pendiente de emisión",
    val received: String = "Pendiente / no registrada",
    val started: String = "Pendiente / no registrada",
    val finished: String = "Pendiente / no registrada",
    val timezone: String = "America/Cancun",
)
