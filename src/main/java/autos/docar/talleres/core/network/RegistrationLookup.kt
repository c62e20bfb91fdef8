/*
 * Lookup result: a found flag and the matching service data, which may be null.
 */
package autos.docar.talleres.core.network

data class RegistrationLookup(
    val found: Boolean,
    val service: WorkshopCustomerServiceData?
)
