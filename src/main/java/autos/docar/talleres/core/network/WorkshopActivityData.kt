/*
 * One workshop activity entry: a numeric id, plus title, detail and date as text.
 */
package autos.docar.talleres.core.network

data class WorkshopActivityData(
    val id: Long,
    val title: String,
    val detail: String,
    val date: String,
)
