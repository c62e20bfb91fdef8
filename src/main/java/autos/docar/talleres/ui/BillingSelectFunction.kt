/*
 * Wraps a bound BillingViewModel as a one-argument function that hands a BillingInvoice to its
 * select method.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.BillingInvoice
import autos.docar.talleres.feature.dashboard.BillingViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BillingSelectFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    BillingViewModel::class.java,
    "select",
    "select(Lautos/docar/talleres/core/network/BillingInvoice;)V",
    0,
),
    Function1<BillingInvoice?, Any?> {
        /**
         * A null invoice is accepted and passed on to select unchanged.
         */
        override fun invoke(p1: BillingInvoice?) {
        (receiver as BillingViewModel).select(p1)
        }
    }
