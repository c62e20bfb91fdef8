/*
 * Reports whether mobile access was cancelled, with an optional message.
 */
package autos.docar.talleres.core.network

data class WorkshopMobileAccessCancelResult(
    val cancelled: Boolean,
    val message: String = "",
)
