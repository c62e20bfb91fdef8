/*
 * Normalizes dictated text by field key: the RFC is uppercased with spaces and dots removed, the
 * zip code keeps only digits, the phone keeps digits plus a leading plus, and emails turn spoken
 * Spanish words into symbols.
 */
package autos.docar.talleres.ui

import java.util.Locale

fun normalizeCustomerDictation(field: String, spoken: String): String? {
    val value = when (field) {
        "customer_rfc" -> spoken.trim().uppercase(Locale.ROOT).replace(Regex("[\\s.]"), "")
        "customer_zip" -> spoken.filter(Char::isDigit)
        "customer_phone" -> spoken.trim().let { input ->
            val plus = if (input.startsWith("+")) "+" else ""
            plus + input.filter(Char::isDigit)
        }
        "customer_email", "customer_invoice_email" -> spoken.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("(?<!\\S)gui[oó]n\\s+bajo(?!\\S)"), "_")
            .replace(Regex("(?<!\\S)arroba(?!\\S)"), "@")
            .replace(Regex("(?<!\\S)punto(?!\\S)"), ".")
            .replace(Regex("(?<!\\S)gui[oó]n(?!\\S)"), "-")
            .replace(Regex("\\s+"), "")
        else -> spoken.trim()
    }
    // Blank results and a lone "+" (a phone with no digits) yield null.
    return value.takeUnless { it.isBlank() || it == "+" }
}
