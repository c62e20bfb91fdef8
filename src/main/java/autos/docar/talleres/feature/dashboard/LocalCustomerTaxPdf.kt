/*
 * Describes a local tax PDF; file builds a new File from path on each access.
 */
package autos.docar.talleres.feature.dashboard

import java.io.File

data class LocalCustomerTaxPdf(val path: String, val filename: String, val sha256: String) {
    val file get() = File(path)
}
