package autos.docar.talleres.core.network

/**
 * A service request prefilled from an earlier visit; null when there is nothing to copy.
 */
data class HistorySeedResult(
    val seed: WorkshopCustomerServiceRequest?,
)
