/*
 * Exposes requestIssuer of a bound FiscalViewModel as a two-argument function taking a FiscalForm
 * and a String.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.feature.dashboard.FiscalViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and JVM signature identify the referenced method for reflection and for equality
 * between references.
 */
internal class FiscalRequestIssuerFunction(viewModel: Any) : FunctionReferenceImpl(2, viewModel, FiscalViewModel::class.java, "requestIssuer", "requestIssuer(Lautos/docar/talleres/core/network/FiscalForm;Ljava/lang/String;)V", 0), Function2<FiscalForm, String, Any?> {
    override fun invoke(p1: FiscalForm, p2: String) = (receiver as FiscalViewModel).requestIssuer(p1, p2)

}
