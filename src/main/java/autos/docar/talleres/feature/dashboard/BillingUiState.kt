package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.core.network.BillingPage
import autos.docar.talleres.core.network.BillingSource
import java.io.File

/** Estado de pantalla de Facturacion. */
data class BillingUiState(
    val page: BillingPage? = null,
    val source: BillingSource? = null,
    val invoice: BillingInvoice? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val pending: Boolean = false,
    val pdf: File? = null,
    val query: Map<String, String> = emptyMap()
)
