/*
 * Builds the save body from the form, using the current profile revision or empty text.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.FiscalForm

internal suspend fun FiscalViewModel.savePayload(form: FiscalForm) = form.payload(mutable.value.profile?.revision ?: "")
