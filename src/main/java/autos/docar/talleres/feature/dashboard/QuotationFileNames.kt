/*
 * Picks the filename for a downloaded quotation PDF. It first rejects the download when the quote
 * id or version reported by the server differs from the requested one. Next it uses the
 * Content-Disposition name, then the payload name, keeping either only if it matches the expected
 * pattern for this version. Otherwise it builds the name from the reference, the customer and
 * today's date.
 */
package autos.docar.talleres.feature.dashboard

import java.io.IOException
import java.text.Normalizer
import java.time.LocalDate

private fun quotationNamePart(
    value: String,
    limit: Int,
    fallback: String,
): String {
    // Accents are removed and other runs of characters become '-', so "Peña Ñ" gives "Pena-N", and
    // a blank result falls back.
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^A-Za-z0-9]+"), "-")
        .trim('-')
        .take(limit)
        .trimEnd('-')
    return normalized.ifBlank { fallback }
}

@Throws(IOException::class)
internal fun quotationDownloadName(
    contentDisposition: String?,
    payloadName: String?,
    responseQuoteId: String?,
    responseVersion: String?,
    quoteId: Long,
    version: Int,
    reference: String,
    customer: String,
): String {
    val returnedQuoteId = responseQuoteId?.toLongOrNull()
    val returnedVersion = responseVersion?.toIntOrNull()
    // A missing header skips its check, but a non-numeric value parses to null and is treated as a
    // mismatch.
    if ((responseQuoteId != null && returnedQuoteId != quoteId) ||
        (responseVersion != null && returnedVersion != version)
    ) {
        throw IOException(
            "El presupuesto cambió durante la descarga. Actualiza el servicio " +
                "antes de compartirlo.",
        )
    }

    fun valid(name: String?): Boolean {
        if (name == null || name.length > 220) return false
        return Regex(
            """[A-Za-z0-9-]+_Presupuesto_[A-Za-z0-9_-]+_[0-9]{4}-[0-9]{2}-[0-9]{2}_v$version\.pdf""",
        ).matches(name)
    }

    // Only a quoted filename parameter is matched; filename* and unquoted forms yield null.
    val headerName = contentDisposition
        ?.let { header ->
            Regex("""(?:^|;)\s*filename="([^"]+)"(?:\s*;|\s*$)""")
                .find(header)
                ?.groupValues
                ?.get(1)
        }
    return when {
        valid(headerName) -> headerName!!
        valid(payloadName) -> payloadName!!
        else -> {
            val safeReference = quotationNamePart(reference, 48, "Servicio")
            val safeCustomer = quotationNamePart(customer, 60, "Cliente")
            // The date comes from the device's current local date.
            safeReference + "_Presupuesto_" + safeCustomer + "_${LocalDate.now()}_v" + version + ".pdf"
        }
    }
}
