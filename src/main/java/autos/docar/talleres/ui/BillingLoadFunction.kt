/*
 * Wraps a bound BillingViewModel as a two-argument function that forwards a String-to-String map
 * and a Boolean to its load method.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.BillingViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BillingLoadFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    BillingViewModel::class.java,
    "load",
    "load(Ljava/util/Map;Z)V",
    0,
),
    Function2<Map<String, String>, Boolean, Any?> {
        /**
         * Arguments keep the order of load, map first and flag second.
         */
        override fun invoke(p1: Map<String, String>, p2: Boolean) {
        (receiver as BillingViewModel).load(p1, p2)
        }
    }
