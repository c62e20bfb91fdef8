/*
 * Exposes downloadTaxDocument of a bound FiscalViewModel as a suspending no-argument function that
 * returns its File? result.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.FiscalViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 counts the Continuation of the suspending call.
 */
internal class FiscalDownloadTaxDocumentFunction(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, FiscalViewModel::class.java, "downloadTaxDocument", "downloadTaxDocument(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend () -> Any? {
    override suspend fun invoke(): File? = (receiver as FiscalViewModel).downloadTaxDocument()

}
