/*
 * Wraps a bound BillingViewModel as a two-argument function that passes a String and a Map
 * straight to its act method.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.feature.dashboard.BillingViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BillingActFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    BillingViewModel::class.java,
    "act",
    "act(Ljava/lang/String;Ljava/util/Map;)V",
    0,
),
    Function2<String, Map<String, Any?>, Any?> {
        /**
         * Casts the stored receiver back, so any receiver other than a BillingViewModel throws
         * here.
         */
        override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as BillingViewModel).act(p1, p2)
        }
    }
