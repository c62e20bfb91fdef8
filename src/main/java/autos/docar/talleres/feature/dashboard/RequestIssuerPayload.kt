/*
 * Builds the issuer request body from the form payload at the current profile revision, a trimmed
 * reason and a fixed consent flag.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.FiscalForm

internal suspend fun FiscalViewModel.requestIssuerPayload(form: FiscalForm, reason: String): Map<String, Any> = mapOf(
    "fiscal" to form.payload(mutable.value.profile?.revision ?: ""),
    "reason" to reason.trim(),
    "consent" to true
)
