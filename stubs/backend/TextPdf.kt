/*
 * Part of the backend stand-in (BackendStandIn.kt): the PDFs it answers (quotations, invoices,
 * dossiers) as Letter pages of text made with PDFBox, a row a line, wrapped to the page's width.
 */
package stubs.backend

import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

object TextPdf {
    val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    const val LEADING = 14f
    const val MARGIN = 56f
    /** Letter is 612 × 792 points. */
    const val HEIGHT = 792f
    const val WIDTH = 612 - 2 * MARGIN
    private const val SIZE = 10f
    private val ROWS_PER_PAGE = ((HEIGHT - 2 * MARGIN) / LEADING).toInt()

    /** The text on as many pages as it needs, then what more adds to the document. */
    fun document(text: List<Pair<PDType1Font, String>>, more: (PDDocument) -> Unit = {}): ByteArray {
        val rows = text.flatMap { (font, line) -> wrap(font, line).map { font to it } }
        return PDDocument().use { document ->
            rows.chunked(ROWS_PER_PAGE).forEach { page ->
                val sheet = PDPage(PDRectangle.LETTER).also(document::addPage)
                PDPageContentStream(document, sheet).use { stream ->
                    page.forEachIndexed { index, (font, line) -> write(stream, font, line, HEIGHT - MARGIN - index * LEADING) }
                }
            }
            more(document)
            ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        }
    }

    fun write(stream: PDPageContentStream, font: PDType1Font, line: String, y: Float) {
        stream.beginText()
        stream.setFont(font, SIZE)
        stream.newLineAtOffset(MARGIN, y)
        stream.showText(line)
        stream.endText()
    }

    /** The text in rows that fit the page's width, characters the font cannot write shown as "?". */
    fun wrap(font: PDType1Font, text: String): List<String> {
        val printable = text.map { if (runCatching { font.encode(it.toString()) }.isSuccess) it else '?' }.joinToString("")
        val rows = mutableListOf("")
        for (word in printable.split(' ')) {
            val joined = if (rows.last().isEmpty()) word else "${rows.last()} $word"
            if (rows.last().isEmpty() || font.getStringWidth(joined) / 1000 * SIZE <= WIDTH) rows[rows.lastIndex] = joined else rows += word
        }
        return rows
    }
}
