/*
 * One billed item with a name, quantity, price and subtotal, the numbers held as doubles.
 */
package autos.docar.talleres.core.network

data class BillingLine(
    val name: String,
    val quantity: Double,
    val price: Double,
    val subtotal: Double,
)
