/*
 * Turns the report filters into a flat string map of request parameters, resolving the period into
 * an optional inclusive date range relative to today, validating it and copying each filter in.
 */
package autos.docar.talleres.core.network

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

data class WorkshopReportQuery(
    val period: String = "all",
    val from: String = "",
    val to: String = "",
    val dateBasis: String = "closed",
    val status: String = "finished",
    val origin: String = "all",
    val budgetStatus: String = "all",
    val customer: String = "",
    val vehicle: String = "",
    val groupBy: String = "month",
    val visitKind: String = "all",
    val archive: String = "unarchived",
) {
    fun parameters(
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, String> {
        // Any other period yields null, so no from or to is sent; week runs Monday to Sunday
        // around today, and range parses ISO dates, throwing on blank input.
        val range = when (period) {
            "today" -> today to today
            "week" -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to
                today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
            "month" -> today.withDayOfMonth(1) to today.withDayOfMonth(today.lengthOfMonth())
            "range" -> LocalDate.parse(from) to LocalDate.parse(to)
            else -> null
        }
        // Failing checks throw IllegalArgumentException before anything is built.
        require(range == null || range.first <= range.second) { "La fecha inicial debe ser anterior a la final." }
        require(archive in setOf("unarchived", "archived", "all")) { "Filtro de archivo no válido." }
        return buildMap {
            put("date_basis", dateBasis)
            put("status", status)
            put("origin", origin)
            put("budget_status", budgetStatus)
            put("customer", customer.trim())
            put("vehicle", vehicle.trim())
            put("group_by", groupBy)
            put("timezone", zone.id)
            // The result count is fixed at 40 whatever the filters.
            put("limit", "40")
            put("archive", archive)
            // The all value is expressed by omitting visit_kind rather than sending it.
            if (visitKind != "all") put("visit_kind", visitKind)
            if (range != null) {
                put("from", range.first.toString())
                put("to", range.second.toString())
            }
        }
    }
}
