/*
 * Holds the editable customer fields: fiscalComplete tells whether every fiscal field is filled,
 * and validationError returns the first failing check's message or null when all pass.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class CustomerForm(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val rfc: String = "",
    @SerializedName("legal_name") val legalName: String = "",
    val zip: String = "",
    val regime: String = "",
    val use: String = "",
    @SerializedName("invoice_email") val invoiceEmail: String = "",
    @SerializedName("tax_document_token") val taxDocumentToken: String? = null
) {
    /**
     * Zip must be exactly five characters here, but only validationError checks that they are
     * digits; name, email and phone play no part.
     */
    fun fiscalComplete(): Boolean = rfc.isNotBlank() && legalName.isNotBlank() && zip.length == 5 &&
        regime.isNotBlank() && use.isNotBlank()

    fun validationError(): String? {
        if (name.isBlank()) return "Escribe el nombre del cliente."
        if (listOf(email, invoiceEmail).any { it.isNotBlank() && !it.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) }) {
            return "Revisa el correo electrónico o déjalo vacío."
        }
        // Matched untrimmed and case-sensitive: three or four uppercase letters, Ñ or &, then six
        // digits, then three uppercase letters or digits.
        if (rfc.isNotBlank() && !rfc.matches(Regex("^[A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3}$"))) {
            return "Revisa el formato del RFC."
        }
        // A blank zip passes here, yet it still makes fiscalComplete false.
        if (zip.isNotBlank() && !zip.matches(Regex("^[0-9]{5}$"))) return "El código postal fiscal debe tener cinco dígitos."
        return null
    }
}
