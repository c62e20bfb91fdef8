/*
 * Wraps a bound ClientBridgeModel as a no-argument function that calls its clearInvitation method
 * each time it is invoked.
 */
package autos.docar.talleres.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClientBridgeClearInvitationFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ClientBridgeModel::class.java,
    "clearInvitation",
    "clearInvitation()V",
    0,
),
    Function0<Any?> {
        override fun invoke() {
        (receiver as ClientBridgeModel).clearInvitation()
        }
    }
