/*
 * Wraps a bound BillingViewModel as a no-argument function that calls its retry method each time
 * it is invoked.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.BillingViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BillingRetryFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    BillingViewModel::class.java,
    "retry",
    "retry()V",
    0,
),
    Function0<Any?> {
        override fun invoke() {
        (receiver as BillingViewModel).retry()
        }
    }
