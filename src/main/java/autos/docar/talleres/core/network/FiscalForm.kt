/*
 * Holds editable fiscal fields, turns them into a request map with cleaned-up values, and checks
 * that they are complete and well-formed; from() fills a form from a FiscalProfile.
 */
package autos.docar.talleres.core.network

data class FiscalForm(val legalName: String = "", val rfc: String = "", val regime: String = "",
    val street: String = "", val street2: String = "", val city: String = "", val zip: String = "",
    val stateId: Long = 0L, val email: String = "", val phone: String = "",
    val invoiceSeries: String = "A", val paymentSeries: String = "B",
    val taxDocumentToken: String? = null, val detectedRegimes: List<String> = emptyList()) {
    /**
     * Trims text fields and uppercases the RFC and both series, but passes regime and zip
     * unchanged; tax_document_token is added only when the token is non-null.
     */
    fun payload(revision: String): Map<String, Any?> = mapOf("revision" to revision,
        "legal_name" to legalName.trim(), "rfc" to rfc.trim().uppercase(), "regime" to regime,
        "street" to street.trim(), "street2" to street2.trim(), "city" to city.trim(),
        "zip" to zip, "state_id" to stateId, "email" to email.trim(), "phone" to phone.trim(),
        "invoice_series" to invoiceSeries.trim().uppercase(),
        "payment_series" to paymentSeries.trim().uppercase())
        .let { values -> taxDocumentToken?.let { values + ("tax_document_token" to it) } ?: values }
    fun complete(): Boolean {
        if (legalName.isBlank()) return false
        val normalizedRfc = rfc.trim().uppercase()
        // The RFC is trimmed and uppercased first, so " abcd991231xy9" becomes ABCD991231XY9 (four
        // letters, six digits, three alphanumerics) and matches.
        if (!Regex("[A-Z&Ñ]{3,4}[0-9]{6}[A-Z0-9]{3}").matches(normalizedRfc)) return false
        if (regime.isBlank() || street.isBlank() || city.isBlank()) return false
        if (!Regex("[0-9]{5}").matches(zip) || stateId <= 0L) return false
        // Unlike the RFC, the series are checked without trimming, so " A" fails.
        if (!Regex("[A-Za-z0-9]{1,10}").matches(invoiceSeries)) return false
        if (!Regex("[A-Za-z0-9]{1,10}").matches(paymentSeries)) return false
        // "a" and "A" count as the same series, so the form fails.
        return !invoiceSeries.equals(paymentSeries, ignoreCase = true)
    }
    /**
     * taxDocumentToken stays null, and detectedRegimes is empty when the profile has no tax
     * document.
     */
    companion object { fun from(p: FiscalProfile) = FiscalForm(p.legalName, p.rfc,
        p.regime, p.street, p.street2, p.city, p.zip,
        p.stateId, p.email, p.phone, p.invoiceSeries,
        p.paymentSeries, detectedRegimes = p.taxDocument?.regimes ?: emptyList()) }
}
