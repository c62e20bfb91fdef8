/*
 * Exposes the auth view model's message clearing as a plain no-argument callback.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.auth.AuthViewModel

internal class ClearAuthMessage(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }
}
