/*
 * Builds a workshop tax suggestion from the text rows of a tax document that
 * parseCustomerTaxDocument has already recognized. Labelled address fields are collected per
 * label. Regimes present in both the catalog and the base result are located in the regime section
 * and kept only while their dates cover today. A preferred regime is then picked by RFC length.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.CustomerCatalogs
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Removes accents by decomposing to NFD and dropping combining marks, then lowercases and
 * collapses whitespace, so "Régimen  de" becomes "regimen de".
 */
internal fun workshopTaxFold(value: String): String = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().replace(Regex("\\s+"), " ").trim()

/**
 * Reduces text to its alphanumeric words minus the listed stop words, so "Régimen de las Personas
 * Morales" becomes "personas morales"; regime names and lines are compared in this form.
 */
private fun regimePhrase(value: String): String = workshopTaxFold(value).split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() && it !in setOf("regimen", "de", "del", "las", "los", "el", "la") }.joinToString(" ")

internal fun parseWorkshopTaxDocument(
    rows: List<String>,
    catalogs: CustomerCatalogs,
    today: LocalDate = LocalDate.now(),
): WorkshopTaxSuggestion {
    val base = parseCustomerTaxDocument(rows, catalogs)
    // Documents the customer parser does not recognize go no further and get a suggestion with its
    // defaults.
    if (!base.recognized) return WorkshopTaxSuggestion()
    val lines = rows.map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotBlank() }
    val labelRegex = Regex("(codigo postal|tipo de vialidad|nombre de vialidad|numero exterior|numero interior|nombre de la colonia|nombre de la localidad|nombre del municipio o demarcacion territorial|nombre de la entidad federativa|entre calle|y calle|estatus en el padron)\\s*:")
    val fields = linkedMapOf<String, MutableList<String>>()
    lines.forEachIndexed { index, line ->
        val matches = labelRegex.findAll(workshopTaxFold(line)).toList()
        // Each label's value runs to the start of the next label on the same line or to the line
        // end, so "Numero Exterior: 12 Numero Interior: 3" gives 12 and 3.
        matches.forEachIndexed { position, match ->
            val end = matches.getOrNull(position + 1)?.range?.first ?: line.length
            // A label without value at the end of a line takes the next line, unless that line holds another label
            val value = line.substring((match.range.last + 1).coerceAtMost(line.length), end.coerceAtMost(line.length)).trim()
                .ifBlank { if (position == matches.lastIndex) lines.getOrNull(index + 1)?.takeUnless { it.contains(':') }.orEmpty() else "" }
            if (value.isNotBlank()) fields.getOrPut(match.groupValues[1]) { mutableListOf() }.add(value)
        }
    }
    // A label with exactly one distinct value returns it; a missing label or conflicting values
    // give an empty string.
    fun field(key: String) = fields[key]?.distinct()?.singleOrNull().orEmpty()
    val interiorNumber = field("numero interior").takeIf { it.isNotBlank() }?.let { "Int. $it" }.orEmpty()
    // Blank parts are skipped, so "CALLE", "REFORMA", "12" and "Int. 3" join to "CALLE REFORMA 12
    // Int. 3".
    val address = listOf(field("tipo de vialidad"), field("nombre de vialidad"), field("numero exterior"), interiorNumber)
        .filter { it.isNotBlank() }.joinToString(" ")
    val normalizedLines = lines.map(::workshopTaxFold)
    val regimeStart = normalizedLines.indexOfFirst { it.matches(Regex("regimenes?\\s*:.*")) }
    // Regime lines follow the first line folding to a regimenes heading with a colon, up to one
    // starting with obligaciones; without the heading none are read.
    val regimeLines = if (regimeStart >= 0) lines.drop(regimeStart + 1).takeWhile { !workshopTaxFold(it).startsWith("obligaciones") } else emptyList()
    // Pairs each catalog regime found in the base result with the first regime line whose phrase,
    // without dates and a leading three-digit code, is over eight characters and shares a prefix
    // with the name, where one to three lines from there contain the whole name; pairs are ordered
    // by that line.
    val activeRegimes = catalogs.regimes.filter { it.code in base.regimes }.mapNotNull { regime ->
        val name = regimePhrase(regime.name)
        regimeLines.indices.firstOrNull { index ->
            val line = regimePhrase(regimeLines[index].replace(Regex("\\b[0-9]{2}/[0-9]{2}/[0-9]{4}\\b"), "")).replace(Regex("^[0-9]{3}\\s+"), "")
            line.length > 8 && (name.startsWith(line) || line.startsWith(name)) && (1..3).any { count ->
                regimePhrase(regimeLines.drop(index).take(count).joinToString(" ")).contains(name)
            }
        }?.let { regime.code to it }
    }.sortedBy { it.second }
    val dateRegex = Regex("\\b[0-9]{2}/[0-9]{2}/[0-9]{4}\\b")
    val formatter = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
    // A regime's block ends where the next found regime starts, and strict parsing drops
    // impossible dates such as 31/02/2024. A block with at most two dates stays if the first is
    // not after today and the second not before it, so 01/01/2020 alone keeps the regime while an
    // end of 31/12/2022 drops it once today is later.
    val active = activeRegimes.mapIndexedNotNull { index, (code, start) ->
        val end = activeRegimes.getOrNull(index + 1)?.second ?: regimeLines.size
        val dates = dateRegex.findAll(regimeLines.subList(start, end).joinToString(" ")).mapNotNull {
            runCatching { LocalDate.parse(it.value, formatter) }.getOrNull()
        }.toList()
        code.takeIf { dates.size <= 2 && dates.firstOrNull()?.let { !it.isAfter(today) } != false && dates.getOrNull(1)?.let { !it.isBefore(today) } != false }
    }.distinct()
    // RFC length picks an ordered preference list; its first code present in active becomes
    // suggestedRegime, otherwise that stays empty.
    val preferred = when (base.rfc.length) { 13 -> listOf("612", "626", "621"); 12 -> listOf("601", "626"); else -> emptyList() }
    return WorkshopTaxSuggestion(
        rfc = base.rfc,
        legalName = base.legalName,
        zip = base.zip,
        street = address,
        colony = field("nombre de la colonia"),
        city = field("nombre del municipio o demarcacion territorial").ifBlank { field("nombre de la localidad") },
        stateName = field("nombre de la entidad federativa"),
        regimes = active,
        suggestedRegime = preferred.firstOrNull(active::contains).orEmpty(),
        recognized = true,
    )
}
