/*
 * Wraps a Compose state holding JSON as a function that passes each saved CustomerForm to
 * customerContactEditorUpdate.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import autos.docar.talleres.core.network.CustomerForm

internal class CustomerContactEditorUpdateRef(
    private val json: MutableState<String?>,
) : (CustomerForm) -> Unit {
    override fun invoke(saved: CustomerForm) = customerContactEditorUpdate(json, saved)
}
