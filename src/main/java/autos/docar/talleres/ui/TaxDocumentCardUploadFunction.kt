/*
 * Binds a FiscalViewModel and exposes its uploadTaxDocument as a suspending function of a String,
 * a LocalCustomerTaxPdf and a WorkshopTaxSuggestion, matching FiscalUploadTaxDocumentFunction.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.FiscalTaxUpload
import autos.docar.talleres.feature.dashboard.FiscalViewModel
import autos.docar.talleres.feature.dashboard.LocalCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.WorkshopTaxSuggestion
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaxDocumentCardUploadFunction(viewModel: Any) :
    FunctionReferenceImpl(4, viewModel, FiscalViewModel::class.java, "uploadTaxDocument", "uploadTaxDocument(Ljava/lang/String;Lautos/docar/talleres/feature/dashboard/LocalCustomerTaxPdf;Lautos/docar/talleres/feature/dashboard/WorkshopTaxSuggestion;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (String, LocalCustomerTaxPdf, WorkshopTaxSuggestion) -> Any? {
    /**
     * Suspends until the view model's upload returns and hands back its FiscalTaxUpload;
     * exceptions thrown by uploadTaxDocument reach the caller unchanged.
     */
    override suspend fun invoke(p1: String, p2: LocalCustomerTaxPdf, p3: WorkshopTaxSuggestion): FiscalTaxUpload =
        (receiver as FiscalViewModel).uploadTaxDocument(p1, p2, p3)
}
