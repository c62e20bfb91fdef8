/*
 * Request body with one status string, serialized under its own property name.
 */
package autos.docar.talleres.core.network

data class WorkshopBudgetStatusRequest(val status: String)
