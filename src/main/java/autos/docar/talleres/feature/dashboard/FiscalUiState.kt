/*
 * Holds immutable fiscal screen state, with separate busy and error fields for profile, document
 * and balance work.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.FiscalProfile

/**
 * Every field has a default, so FiscalUiState() is the empty starting state.
 */
data class FiscalUiState(
    val profile: FiscalProfile? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val generation: Int = 0,
    val documentBusy: Boolean = false,
    val balanceBusy: Boolean = false,
    val balanceError: String? = null,
)
