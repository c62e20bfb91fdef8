/*
 * Pairs a revision string with a CustomerForm payload for one customer update.
 */
package autos.docar.talleres.core.network

data class CustomerUpdate(
    val revision: String,
    val data: CustomerForm
)
