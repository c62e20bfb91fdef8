/*
 * Reads a local tax PDF on the IO dispatcher and returns its whole content as Base64 text.
 */
package autos.docar.talleres.feature.dashboard

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encodeTaxDocument(pdf: LocalCustomerTaxPdf): String {
    return withContext(Dispatchers.IO) {
        // Non-empty PDFs of at most 5 MB are accepted.
        check(pdf.file.length() in 1L..CUSTOMER_TAX_DOCUMENT_MAX_BYTES) { "La constancia admite PDF de hasta 5 MB." }
        // NO_WRAP keeps the result on one line, without newline breaks.
        Base64.encodeToString(pdf.file.readBytes(), Base64.NO_WRAP)
    }
}
