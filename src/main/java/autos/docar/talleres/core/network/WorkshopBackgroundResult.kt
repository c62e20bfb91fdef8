/*
 * Result with two booleans, saved and cleared, for a background update.
 */
package autos.docar.talleres.core.network

data class WorkshopBackgroundResult(
    val saved: Boolean,
    val cleared: Boolean
)
