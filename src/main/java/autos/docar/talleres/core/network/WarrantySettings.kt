/*
 * Warranty terms whose defaults give zero duration in days and zero km.
 */
package autos.docar.talleres.core.network

data class WarrantySettings(
    val duration: Int = 0,
    val unit: String = "days",
    val km: Int = 0,
    val coverage: String = "",
    val conditions: String = "",
)
