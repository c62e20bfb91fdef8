/*
 * IOException subtype that passes on only its message, so it can be told apart from other
 * IOExceptions by its type.
 */
package autos.docar.talleres.feature.dashboard

import java.io.IOException

internal class CustomerRejected(message: String) : IOException(message)
