/*
 * Turns the text lines of a tax certificate into a CustomerTaxSuggestion. Labels are matched on
 * folded, accent-free lowercase copies, while values are cut from the original lines at the same
 * index, so both lists must stay aligned. Documents without either certificate title yield an
 * empty, unrecognized suggestion.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.CustomerCatalogs
import java.text.Normalizer

/**
 * Strips combining marks after NFD decomposition, so "Régimen" becomes "regimen", then lowercases
 * and collapses whitespace.
 */
private fun fold(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace("\\p{M}+".toRegex(), "")
    .lowercase()
    .replace("\\s+".toRegex(), " ")
    .trim()

/**
 * Keeps only alphanumeric words minus a few articles and "regimen", so catalog names and document
 * text compare despite punctuation.
 */
private fun regimeWords(value: String) = fold(value)
    .split("[^a-z0-9]+".toRegex())
    .filter { it.isNotBlank() && it !in setOf("regimen", "de", "del", "las", "los", "el", "la") }
    .joinToString(" ")

fun parseCustomerTaxDocument(rows: List<String>, catalogs: CustomerCatalogs): CustomerTaxSuggestion {
    val lines = rows.map { it.replace("\\s+".toRegex(), " ").trim() }.filter { it.isNotBlank() }
    val normalized = lines.map(::fold)
    if (normalized.none { it.contains("constancia de situacion fiscal") || it.contains("cedula de identificacion fiscal") }) {
        return CustomerTaxSuggestion()
    }
    // Upper-cased lines are scanned for 3-4 letters, six digits and three alphanumerics not glued
    // to neighbours; duplicates collapse, so a repeated RFC still counts as one.
    val rfcCandidates = lines.flatMap {
        Regex("(?<![A-ZÑ&0-9])([A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3})(?![A-Z0-9])")
            .findAll(it.uppercase())
            .map { match -> match.groupValues[1] }
            .toList()
    }.distinct()

    // Text after a matching label, or the following line when the label stands alone; empty unless exactly one distinct value is found.
    fun value(pattern: String): String {
        val prefix = Regex(pattern)
        return normalized.mapIndexedNotNull { index, line ->
            prefix.find(line)?.let {
                lines[index].substring(minOf(it.range.last + 1, lines[index].length)).trim().ifBlank {
                    lines.getOrNull(index + 1)?.takeUnless { next -> next.contains(':') || fold(next).startsWith("pagina") }
                }
            }
        }.distinct().singleOrNull().orEmpty()
    }

    val legal = value("^(?:denominacion\\s*/?\\s*razon social|denominacion o razon social|razon social)\\s*:\\s*")
    val person = listOf(
        value("^nombre\\s*\\(s\\)\\s*:\\s*"),
        value("^primer apellido\\s*:\\s*"),
        value("^segundo apellido\\s*:\\s*")
    ).filter { it.isNotBlank() }.joinToString(" ")
    // Only a leading run of exactly five digits is kept: "06600 CDMX" gives "06600", while
    // "066001" gives nothing.
    val zip = Regex("^[0-9]{5}(?![0-9])").find(value("^codigo postal\\s*:\\s*"))?.value.orEmpty()
    val regimeHeader = normalized.indexOfFirst { it.matches(Regex("regimenes?\\s*:.*")) }
    val regimeBlock = if (regimeHeader >= 0) normalized.drop(regimeHeader + 1).takeWhile { !it.startsWith("obligaciones") }.joinToString(" ") else ""
    val regimeText = regimeWords(regimeBlock)
    val regimes = catalogs.regimes.filter { regime ->
        val words = regimeWords(regime.name)
        // Names that reduce to eight characters or fewer are skipped, so short catalog entries
        // cannot match inside longer text.
        words.length > 8 && regimeText.contains(words)
    }.map { it.code }.distinct()
    // Several distinct RFCs give an empty one; a legal name wins over the joined person name,
    // capped at 254 characters.
    return CustomerTaxSuggestion(rfcCandidates.singleOrNull().orEmpty(), (legal.ifBlank { person }).take(254), zip, regimes, true)
}
