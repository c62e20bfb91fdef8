/*
 * Exposes uploadTaxDocument of a bound FiscalViewModel as a suspending three-argument function
 * whose result is the FiscalTaxUpload it returns.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.FiscalTaxUpload
import autos.docar.talleres.feature.dashboard.FiscalViewModel
import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same binding as TaxDocumentCardUploadFunction. Arity 4 includes the Continuation appended to the three
 * declared parameters.
 */
internal class FiscalUploadTaxDocumentFunction(viewModel: Any) :
    FunctionReferenceImpl(4, viewModel, FiscalViewModel::class.java, "uploadTaxDocument", "uploadTaxDocument(Ljava/lang/String;Lautos/docar/talleres/feature/dashboard/LocalCustomerTaxPdf;Lautos/docar/talleres/feature/dashboard/WorkshopTaxSuggestion;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (String, LocalCustomerTaxPdf, WorkshopTaxSuggestion) -> Any? {
    /**
     * The declared return type narrows Any? to FiscalTaxUpload, and the arguments pass through in
     * order; the receiver is cast on each call, so a non-FiscalViewModel fails here with
     * ClassCastException.
     */
    override suspend fun invoke(p1: String, p2: LocalCustomerTaxPdf, p3: WorkshopTaxSuggestion): FiscalTaxUpload =
        (receiver as FiscalViewModel).uploadTaxDocument(p1, p2, p3)

}
