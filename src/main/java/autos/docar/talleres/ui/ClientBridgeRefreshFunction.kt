/*
 * Wraps a bound ClientBridgeModel as a no-argument function that calls its refresh method each
 * time it is invoked.
 */
package autos.docar.talleres.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClientBridgeRefreshFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ClientBridgeModel::class.java,
    "refresh",
    "refresh()V",
    0,
),
    Function0<Any?> {
        override fun invoke() {
        (receiver as ClientBridgeModel).refresh()
        }
    }
