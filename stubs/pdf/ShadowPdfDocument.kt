// Stand-in for the native (Skia) PDF backend of android.graphics.pdf.PdfDocument, which the JVM host lacks.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.Normalizer
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A Robolectric shadow of PdfDocument (registered in robolectric.properties). Each page is drawn on
 * a bitmap canvas at [SCALE] times the page size. writeTo writes a PDF 1.4 file with one page per
 * finished page: the bitmap as a Flate-compressed RGB image, and every string drawn with drawText
 * as invisible text at its place, so viewers render the page and text tools find its words.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {

    private class Word(val x: Float, val y: Float, val size: Float, val text: String)
    private class Sheet(val info: PdfDocument.PageInfo, val bitmap: Bitmap, val words: MutableList<Word>)

    private val sheets = ArrayList<Sheet>()
    private var current: Sheet? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        // Each page is drawn onto this bitmap at SCALE times its size, so everything drawn ends up
        // as pixels in the written file, unlike Android's PDF backend, which records the drawing
        // as vector content.
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        val sheet = Sheet(info, bitmap, ArrayList())
        val canvas = object : Canvas(bitmap) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                val start = if (paint.textAlign == Paint.Align.RIGHT) x - paint.measureText(text) else x
                val at = floatArrayOf(start, y).also { @Suppress("DEPRECATION") matrix.mapPoints(it) }
                sheet.words += Word(at[0] / SCALE, at[1] / SCALE, paint.textSize, text)
                super.drawText(text, x, y, paint)
            }
        }
        canvas.drawColor(Color.WHITE)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        current = sheet
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        // The page argument is ignored, so whatever is passed finishes the current page, unlike
        // Android, which throws IllegalStateException when the page is not the current one or is
        // already finished.
        sheets += checkNotNull(current) { "invalid page" }
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = sheets.map { it.info }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            val head = if (stream == null) dict else "$dict /Length ${stream.size}"
            pdf.write("${offsets.size} 0 obj\n<< $head >>\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        // Objects 1-3 are the catalog, the page tree and the font; each page then takes three.
        val kids = sheets.indices.joinToString(" ") { "${4 + it * 3} 0 R" }
        obj("/Type /Catalog /Pages 2 0 R")
        obj("/Type /Pages /Kids [$kids] /Count ${sheets.size}")
        obj("/Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding")
        sheets.forEachIndexed { i, sheet ->
            val w = sheet.info.pageWidth
            val h = sheet.info.pageHeight
            val content = StringBuilder("q $w 0 0 $h 0 0 cm /Im0 Do Q\nBT 3 Tr\n")
            for (word in sheet.words) {
                // Every string is set in standard Helvetica with WinAnsi encoding, so characters
                // beyond Latin-1 come out as '?', unlike Android, which embeds the fonts the paint
                // used.
                content.append("/F1 %.1f Tf 1 0 0 1 %.1f %.1f Tm (%s) Tj\n"
                    .format(java.util.Locale.US, word.size, word.x, h - word.y, pdfText(word.text)))
            }
            content.append("ET\n")
            obj("/Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents ${5 + i * 3} 0 R " +
                "/Resources << /Font << /F1 3 0 R >> /XObject << /Im0 ${6 + i * 3} 0 R >> >>")
            obj("", content.toString().toByteArray(Charsets.ISO_8859_1))
            obj("/Type /XObject /Subtype /Image /Width ${sheet.bitmap.width} /Height ${sheet.bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb(sheet.bitmap))
        }
        val xref = pdf.size()
        pdf.write(buildString {
            append("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { append("%010d 00000 n \n".format(it)) }
            append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        }.toByteArray(Charsets.ISO_8859_1))
        pdf.writeTo(out)
    }

    @Implementation
    protected fun close() {
        check(current == null) { "Current page not finished!" }
        closed = true
    }

    /** The bitmap's pixels as deflated RGB rows, top row first. */
    private fun rgb(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val raw = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, p ->
            raw[i * 3] = Color.red(p).toByte(); raw[i * 3 + 1] = Color.green(p).toByte(); raw[i * 3 + 2] = Color.blue(p).toByte()
        }
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes).use { it.write(raw) }
        return bytes.toByteArray()
    }

    /** Text as a WinAnsi string body: accents dropped, other non-Latin-1 characters as '?'. */
    private fun pdfText(text: String): String =
        Normalizer.normalize(text.replace('ł', 'l').replace('Ł', 'L').replace('–', '-').replace('—', '-'), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}"), "")
            .map { if (it.code > 255) '?' else it }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    companion object {
        const val SCALE = 2
    }
}
