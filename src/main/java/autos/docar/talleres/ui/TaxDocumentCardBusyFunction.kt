/*
 * Wraps a receiver as a one-argument function that passes its Boolean to
 * FiscalViewModel.documentBusy, casting the receiver on every call.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.FiscalViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be a FiscalViewModel, or invoke throws ClassCastException.
 */
internal class TaxDocumentCardBusyFunction(viewModel: Any) : FunctionReferenceImpl(1, viewModel, FiscalViewModel::class.java, "documentBusy", "documentBusy(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) = (receiver as FiscalViewModel).documentBusy(p1)
}
