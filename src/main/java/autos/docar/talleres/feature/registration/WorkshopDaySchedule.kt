/*
 * One weekday's open flag plus its HH:mm opening and closing times.
 */
package autos.docar.talleres.feature.registration

data class WorkshopDaySchedule(
    val day: String,
    val label: String,
    val isOpen: Boolean,
    val opening: String,
    val closing: String
)
