/*
 * Vehicle lookup result that holds the matching visits plus a more flag.
 */
package autos.docar.talleres.core.network

data class VehicleLookup(val matches: List<VehicleVisit>, val more: Boolean)
