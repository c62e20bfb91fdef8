/*
 * A billing history entry with an action, a date and a detail, each kept as a string.
 */
package autos.docar.talleres.core.network

data class BillingEvent(
    val action: String,
    val date: String,
    val detail: String,
)
