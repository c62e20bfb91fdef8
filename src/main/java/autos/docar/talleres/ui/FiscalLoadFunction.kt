/*
 * Binds a FiscalViewModel as receiver and exposes its load method as a no-argument function
 * returning Unit.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.FiscalViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FiscalLoadFunction(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, FiscalViewModel::class.java, "load", "load()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as FiscalViewModel).load()

}
