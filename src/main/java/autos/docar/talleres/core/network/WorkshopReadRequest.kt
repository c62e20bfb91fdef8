/*
 * Wraps a list of WorkshopNotice receipts as one request body.
 */
package autos.docar.talleres.core.network

data class WorkshopReadRequest(val receipts: List<WorkshopNotice>)
