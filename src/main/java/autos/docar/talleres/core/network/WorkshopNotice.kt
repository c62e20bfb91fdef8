/*
 * One notice entry, whose kinds list feeds description() to build its summary.
 */
package autos.docar.talleres.core.network

data class WorkshopNotice(
    val key: String,
    val revision: Long,
    val section: String,
    val kinds: List<String> = emptyList(),
)
