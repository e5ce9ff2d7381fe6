/*
 * Renders a glycemia report into an Android PdfDocument of A4 pages and writes it to a file in the
 * app cache, returning that file, or null when writing fails. generate builds one Sheet, which
 * owns the open page, its canvas and a running vertical cursor y. Each draw method writes text at
 * y and then advances it, and ensure starts a new page when the next block would pass BOTTOM. The
 * call order is fixed: the summary uses the page opened by the Sheet constructor, the profile and
 * breakdown pages each open their own page first, and finish closes the last page, which must
 * happen before the document is written. All figures arrive precomputed in AgpReportData; this
 * code only formats and places them.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import pl.elbenex.mglycemia.core.domain.analytics.AgpHourBand
import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData

/**
 * Generuje uniwersalny raport PDF (format A4) z systemowym PdfDocument.
 * Strona 1: podsumowanie (TIR wg ATTD/ADA, statystyki, porównanie z poprzednim
 * okresem). Następne strony: profil AGP z pasmami percentyli i średnia dobowa.
 */
object AgpReportGenerator {

    // A4 w punktach PostScript
    private const val PAGE_W = 595
    /**
     * Page size in PostScript points, the unit PdfDocument.PageInfo takes; 595 by 842 points is
     * A4.
     */
    private const val PAGE_H = 842
    private const val MARGIN = 40f
    /**
     * Right edge of the content area: 595 - 40 = 555 pt. Every rule ends here, and right-aligned
     * page numbers are anchored here.
     */
    private const val RIGHT = PAGE_W - MARGIN
    /**
     * Lowest baseline content may reach: 842 - 74 = 768 pt, which keeps body text above the footer
     * rule that finish draws at 776 pt.
     */
    private const val BOTTOM = PAGE_H - 74f

    /**
     * Draws every page through Sheet, then writes the document. Only the file write is inside try,
     * so a failing stream or write returns null, while exceptions from drawing reach the caller.
     * The document is closed in finally whether or not the write succeeds.
     */
    fun generate(context: Context, data: AgpReportData): File? {
        val document = PdfDocument()
        // One PageInfo is reused for every page; the page number passed here stays 1, while the
        // visible numbering is kept by Sheet itself.
        val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create()
        val sheet = Sheet(document, info, data)
        sheet.drawSummaryPage()
        sheet.drawProfilePage()
        sheet.drawBreakdownPage()
        // finish must come before writeTo, since PdfDocument refuses to write while a page is
        // still open.
        sheet.finish()

        // mkdirs does nothing when the folder already exists; if the folder cannot be created,
        // opening the stream below fails and the method returns null.
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // The millisecond timestamp gives each report its own name, so earlier reports in the
        // folder are not overwritten unless two are made in the same millisecond.
        val file = File(dir, "raport_agp_${System.currentTimeMillis()}.pdf")
        return try {
            file.outputStream().use { document.writeTo(it) }
            file
        } catch (_: Exception) {
            null
        } finally {
            document.close()
        }
    }

    /**
     * Holds the drawing state for one document: the page currently open, its canvas, the page
     * counter and the cursor y, which is the baseline for the next line of text. Every draw method
     * reads and advances y, so the methods must run in the order generate calls them. newPage is
     * the only place that replaces page and canvas, and ensure reaches it when space runs out.
     */
    private class Sheet(
        private val document: PdfDocument,
        private val pageInfo: PdfDocument.PageInfo,
        private val data: AgpReportData,
    ) {
        /**
         * Starts at 1 because the constructor already opens the first page; newPage increments it
         * before printing it in the header.
         */
        private var pageNumber = 1
        /**
         * The first page opens as soon as Sheet is built, so drawSummaryPage draws straight onto
         * it without calling newPage.
         */
        private var page = document.startPage(pageInfo)
        private var canvas = page.canvas
        /**
         * Baseline of the next text line, in points from the page top. It only grows within a
         * page, and newPage resets it to 54.
         */
        private var y = 50f

        private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 24, 39); textSize = 17f; isFakeBoldText = true
        }
        private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(75, 85, 99); textSize = 9.5f
        }
        private val sectionTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(31, 41, 55); textSize = 12f; isFakeBoldText = true
        }
        private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(31, 41, 55); textSize = 9f
        }
        private val boldBodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 24, 39); textSize = 9.5f; isFakeBoldText = true
        }
        private val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(107, 114, 128); textSize = 7.5f
        }
        private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(107, 114, 128); textSize = 8f; textAlign = Paint.Align.RIGHT
        }
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(229, 231, 235); strokeWidth = 1f
        }
        /**
         * Shared fill paint whose color each caller sets just before drawing, so no drawing relies
         * on the color left by an earlier one.
         */
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        /**
         * These three formatters carry the report zone, so an epoch-millisecond instant prints as
         * a local date or time in data.zone rather than in the device zone.
         */
        private val dayFormat = DateTimeFormatter.ofPattern("dd.MM").withZone(data.zone)
        private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(data.zone)
        private val dateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(data.zone)
        /**
         * Unlike the formatters above, this one carries no zone, and it prints only month and
         * year.
         */
        private val monthFormat = DateTimeFormatter.ofPattern("MM.yyyy")
        /**
         * Indexed by DayOfWeek.value % 7: Sunday has value 7 and maps to index 0, while Monday has
         * value 1 and maps to index 1.
         */
        private val weekdayShort = listOf("nd", "pn", "wt", "śr", "cz", "pt", "so")

        /**
         * Closes the current page and opens the next one with a running header: the report range
         * at the left, the page number right-aligned at RIGHT, and a rule at 38 pt. Content then
         * resumes at y = 54. Numbering continues from pageNumber, so pages opened by ensure and
         * those opened explicitly share one sequence.
         */
        private fun newPage() {
            document.finishPage(page)
            pageNumber++
            page = document.startPage(pageInfo)
            canvas = page.canvas
            canvas.drawText(
                "Raport AGP · ${rangeText()}",
                MARGIN,
                30f,
                subtitlePaint,
            )
            canvas.drawText("Strona $pageNumber", RIGHT, 30f, pagePaint)
            canvas.drawLine(MARGIN, 38f, RIGHT, 38f, linePaint)
            y = 54f
        }

        /**
         * Page-break check before a block of height needed. With y at 760 and needed 13, 773
         * exceeds BOTTOM (768), so a new page opens and the block draws at 54.
         */
        private fun ensure(needed: Float) {
            if (y + needed > BOTTOM) newPage()
        }

        /**
         * Reserves 24 pt although the title takes 16, so a title near the page bottom moves to the
         * next page together with room for at least one following line.
         */
        private fun section(title: String) {
            ensure(24f)
            canvas.drawText(title, MARGIN, y, sectionTitlePaint)
            y += 16f
        }

        private fun note(text: String) {
            ensure(11f)
            canvas.drawText(text, MARGIN, y, notePaint)
            y += 11f
        }

        /**
         * Draws at the current y without a page check, then leaves a 14 pt gap before the next
         * block.
         */
        private fun divider() {
            canvas.drawLine(MARGIN, y, RIGHT, y, linePaint)
            y += 14f
        }

        /**
         * Both ends of the report window, formatted as day-month-year in the report zone. Page 1
         * uses it, and so does every running header.
         */
        private fun rangeText() = "${date(data.fromMs)} – ${date(data.toMs)}"
        private fun date(ms: Long) = dateFormat.format(Instant.ofEpochMilli(ms))

        /**
         * These helpers print "--" for a missing value instead of a number. String.format uses the
         * default locale, so the decimal separator may be a comma.
         */
        private fun fmt0(value: Double?) = value?.let { "%.0f".format(it) } ?: "--"
        private fun fmt1(value: Double?) = value?.let { "%.1f".format(it) } ?: "--"
        private fun pctFmt(value: Double?) = value?.let { "%.1f %%".format(it) } ?: "--"

        /**
         * Signed change between two values, rounded to one decimal. Current 72.3 against previous
         * 68.9 gives a diff of 3.4 and "+3.4 p.p.", while 65.0 against 68.9 gives "-3.9 p.p.". A
         * difference smaller than 0.05 in size would print as 0.0 at one decimal, so it is
         * reported as no change. A missing value on either side yields "--".
         */
        private fun delta(current: Double?, previous: Double?, suffix: String): String {
            if (current == null || previous == null) return "--"
            val diff = current - previous
            if (abs(diff) < 0.05) return "bez zmiany"
            val sign = if (diff > 0) "+" else "-"
            return "$sign${"%.1f".format(abs(diff))}$suffix"
        }

        /**
         * Draws the three-line footer between 776 and 810 pt on whichever page is open, then
         * closes that page. It must be the last call on the Sheet, and the footer appears only on
         * that final page.
         */
        fun finish() {
            canvas.drawLine(MARGIN, PAGE_H - 66f, RIGHT, PAGE_H - 66f, linePaint)
            canvas.drawText(
                "Raport wygenerowany automatycznie na podstawie danych odczytanych z pompy " +
                    "insulinowej.",
                MARGIN,
                PAGE_H - 52f,
                notePaint,
            )
            canvas.drawText(
                "Dokument ma charakter wyłącznie informacyjno-pomocniczy i nie stanowi wyrobu " +
                    "medycznego ani diagnozy lekarskiej.",
                MARGIN,
                PAGE_H - 42f,
                notePaint,
            )
            canvas.drawText(
                "Aplikacja MGlikemia · Kod źródłowy: kod.example/aplikacja · " +
                    "Protokół odczytu: OpenMinimed",
                MARGIN,
                PAGE_H - 32f,
                notePaint,
            )
            document.finishPage(page)
        }

        /**
         * Fills the first page: the title block, the range and metadata lines, then the TIR,
         * statistics and comparison sections separated by rules, and two notes on how the figures
         * were computed. Its sections call ensure, so a long page 1 can spill onto further pages
         * before drawProfilePage opens its own.
         */
        fun drawSummaryPage() {
            // Nagłówek pierwszej strony
            canvas.drawText("Strona 1", RIGHT, 30f, pagePaint)
            // newPage does not open page 1, so its page number is drawn by hand above, and y is
            // reset to the same 50 pt the constructor used.
            y = 50f
            canvas.drawText("RAPORT AMBULATORYJNEGO PROFILU GLIKEMII (AGP)", MARGIN, y, titlePaint)
            y += 16f
            canvas.drawText(
                "MGlikemia · raport dla lekarza prowadzącego",
                MARGIN,
                y,
                subtitlePaint,
            )
            y += 14f
            canvas.drawText(
                "Zakres: ${rangeText()}  (${data.windowLabel})",
                MARGIN,
                y,
                subtitlePaint,
            )
            y += 12f
            // Falls back to a fixed list of models when the pump model is unknown.
            val modelLabel = data.pumpModel?.let { "MiniMed $it" } ?: "MiniMed 780G / 770G / 680G"
            canvas.drawText(
                "Wygenerowano: ${dateTimeFormat.format(Instant.ofEpochMilli(data.generatedAtMs))}" +
                    "  |  Model: $modelLabel  |  Odczyty: ${data.current.count}",
                MARGIN,
                y,
                subtitlePaint,
            )
            // y moves down 12 pt here and divider adds 14, so the first section starts 26 pt below
            // the metadata line.
            y += 12f
            divider()

            drawTirSection()
            divider()
            drawStatsSection()
            divider()
            drawComparisonSection()

            note("Uwagi: statystyki obejmują wszystkie odczyty z pompy, także stany limitu sensora (40 / 400 mg/dL) — zgodnie z TIR w aplikacji.")
            note("Godziny i dni liczone w strefie ${data.zone.id}; percentyle metodą interpolacji liniowej (R type 7); epizod = ciągłe odczyty poniżej progu.")
        }

        /**
         * Draws a stacked horizontal bar of the five glucose ranges, then a table of the same
         * percentages with their clinical targets. Each segment width is width × value / total: on
         * the 515 pt bar (555 - 40), 72 % in range out of a 100 % total gives 370.8 pt. Negative
         * inputs are raised to 0 and the total to at least 1, so missing data yields an empty bar
         * rather than a division by zero.
         */
        private fun drawTirSection() {
            section("1. CZAS W ZAKRESIE (TIME IN RANGE) - STANDARD ATTD / ADA")
            // Pasek dzielony
            val barTop = y
            val barHeight = 22f
            val width = RIGHT - MARGIN
            val veryLow = data.current.veryLowPercent.coerceAtLeast(0.0)
            val low = data.current.lowPercent.coerceAtLeast(0.0)
            val inRange = data.current.inRangePercent.coerceAtLeast(0.0)
            val high = data.current.highPercent.coerceAtLeast(0.0)
            val veryHigh = data.current.veryHighPercent.coerceAtLeast(0.0)
            // Dividing by the sum rather than by 100 makes the bar fill the full width even when
            // the five percentages do not add up to exactly 100.
            val total = (veryLow + low + inRange + high + veryHigh).coerceAtLeast(1.0)
            var cursor = MARGIN
            val segments = listOf(
                veryLow to Color.rgb(185, 28, 28),
                low to Color.rgb(239, 68, 68),
                inRange to Color.rgb(16, 185, 129),
                high to Color.rgb(245, 158, 11),
                veryHigh to Color.rgb(249, 115, 22),
            )
            for ((value, color) in segments) {
                val segWidth = (width * (value / total)).toFloat()
                // Segments of 0.5 pt or less are neither drawn nor allowed to advance the cursor,
                // so the remaining segments close up.
                if (segWidth > 0.5f) {
                    fillPaint.color = color
                    canvas.drawRect(cursor, barTop, cursor + segWidth, barTop + barHeight, fillPaint)
                    cursor += segWidth
                }
            }
            // Leaves 16 pt below the bar before the table's header line.
            y = barTop + barHeight + 16f

            // Tabela
            canvas.drawText("Zakres glikemii", MARGIN, y, subtitlePaint)
            canvas.drawText("Przedział", MARGIN + 150f, y, subtitlePaint)
            canvas.drawText("Wynik", MARGIN + 320f, y, subtitlePaint)
            canvas.drawText("Cel kliniczny", MARGIN + 430f, y, subtitlePaint)
            y += 14f
            // Rows run from very high down to very low. Each row holds a label, the range text,
            // and a pair made of the formatted result and its target. The results use the values
            // after clamping at zero.
            val rows = listOf(
                Triple("Bardzo wysoki (TAR)", "> 250 mg/dL (> 13.9 mmol/L)", "%.1f %%".format(veryHigh) to "< 5 %"),
                Triple("Wysoki (TAR)", "181–250 mg/dL (10.1–13.9 mmol/L)", "%.1f %%".format(high) to "< 25 %"),
                Triple("W zakresie (TIR)", "70–180 mg/dL (3.9–10.0 mmol/L)", "%.1f %%".format(inRange) to "> 70 % (Cel główny)"),
                Triple("Niski (TBR)", "54–69 mg/dL (3.0–3.8 mmol/L)", "%.1f %%".format(low) to "< 4 %"),
                Triple("Bardzo niski (TBR)", "< 54 mg/dL (< 3.0 mmol/L)", "%.1f %%".format(veryLow) to "< 1 %"),
            )
            for ((label, range, result) in rows) {
                val (resultText, target) = result
                // Only the in-range row has "TIR" in its label, so it alone gets the bold paint.
                canvas.drawText(label, MARGIN, y, if (label.contains("TIR")) boldBodyPaint else bodyPaint)
                canvas.drawText(range, MARGIN + 150f, y, bodyPaint)
                canvas.drawText(resultText, MARGIN + 320f, y, boldBodyPaint)
                canvas.drawText(target, MARGIN + 430f, y, bodyPaint)
                y += 13f
            }
        }

        /**
         * Builds display strings for the current period's statistics and lays them out as two
         * label-value pairs per row, in four fixed columns. Any missing value prints as "--".
         * Paired values such as p25 and p75 need both to be present.
         */
        private fun drawStatsSection() {
            section("2. WSKAŹNIKI STATYSTYCZNE GLIKEMII")
            val stats = data.current
            // Divides by 18.0156 to add mmol/L: a mean of 150 mg/dL prints as "150 mg/dL  (8.3
            // mmol/L)".
            val meanText = stats.mean?.let { "%.0f mg/dL  (%.1f mmol/L)".format(it, it / 18.0156) } ?: "--"
            // Converts GMI from percent to mmol/mol as (percent - 2.15) × 10.929; for example, 7.0
            // % gives 4.85 × 10.929 ≈ 53 mmol/mol.
            val gmiText = stats.gmiPercent?.let { "%.1f %%  (%.0f mmol/mol)".format(it, (it - 2.15) * 10.929) } ?: "--"
            // The stability word comes from stats.isStable, not from the CV value printed beside
            // it.
            val cvText = stats.cvPercent?.let { "%.1f %%  (%s)".format(it, if (stats.isStable) "stabilna" else "zwiększona") } ?: "--"
            val iqrText = if (stats.p25 != null && stats.p75 != null) {
                "%.0f – %.0f mg/dL".format(stats.p25, stats.p75)
            } else {
                "--"
            }
            val p10p90 = if (stats.p10 != null && stats.p90 != null) {
                "%.0f – %.0f mg/dL".format(stats.p10, stats.p90)
            } else {
                "--"
            }
            // min and max are printed as they are, with no decimal formatting.
            val rangeMinMax = if (stats.min != null && stats.max != null) {
                "${stats.min} – ${stats.max} mg/dL"
            } else {
                "--"
            }
            val sdText = stats.sd?.let { "%.1f mg/dL".format(it) } ?: "--"

            val pairs = listOf(
                Quad4("Średnia glikemia:", meanText, "Szacowana HbA1c (GMI):", gmiText),
                Quad4("Odchylenie standardowe (SD):", sdText, "Zmienność glikemii (CV):", cvText),
                Quad4("Mediana (p50):", fmt0(stats.median), "IQR (p25–p75):", iqrText),
                Quad4("Percentyle 10.–90.:", p10p90, "Zakres min – max:", rangeMinMax),
                Quad4("Liczba odczytów:", "${stats.count}", "Średnio odczytów na dzień:", fmt1(data.readingsPerDay)),
                Quad4("Dni z odczytami:", "${data.daysWithData} z ${data.daysInPeriod}", "Dni z ≥ 1 h danych:", "${data.daysWithFullData}"),
                Quad4(
                    "Epizody < 54 mg/dL:",
                    "${stats.level2Episodes}  (nocne: ${stats.nightLevel2Episodes})",
                    "Epizody 54–69 mg/dL:",
                    "${stats.level1Episodes}  (nocne: ${stats.nightLevel1Episodes})",
                ),
            )
            // Each row reserves 13 pt via ensure but advances y by 15, which leaves a 2 pt gap
            // between rows.
            for ((label1, value1, label2, value2) in pairs) {
                ensure(13f)
                canvas.drawText(label1, MARGIN, y, bodyPaint)
                canvas.drawText(value1, MARGIN + 150f, y, boldBodyPaint)
                canvas.drawText(label2, MARGIN + 262f, y, bodyPaint)
                canvas.drawText(value2, MARGIN + 392f, y, boldBodyPaint)
                y += 15f
            }
        }

        /**
         * Four strings read by position through destructuring. The statistics grid treats them as
         * two label-value pairs; the comparison table treats them as label, now, before and
         * change.
         */
        private data class Quad4(
            val label1: String,
            val value1: String,
            val label2: String,
            val value2: String,
        )

        /**
         * Compares the current period with the previous window of equal length, one metric per
         * row, with its change from delta. Percentage metrics use the suffix " p.p."; mean and
         * median changes have no suffix. Without previous data, only a note naming the previous
         * window is printed.
         */
        private fun drawComparisonSection() {
            section("3. PORÓWNANIE Z POPRZEDNIM OKRESEM")
            val prev = data.previous
            if (prev == null || !prev.hasData) {
                note("Brak odczytów w poprzednim okresie o tej samej długości (${date(data.previousFromMs)} – ${date(data.previousToMs)}).")
                return
            }
            note(
                "Poprzedni okres: ${date(data.previousFromMs)} – ${date(data.previousToMs)} " +
                    "(${data.windowLabel})",
            )
            /**
             * Column x positions: 230, 340 and 450 pt.
             */
            val col1 = MARGIN + 190f
            val col2 = MARGIN + 300f
            val col3 = MARGIN + 410f
            canvas.drawText("Wskaźnik", MARGIN, y, subtitlePaint)
            canvas.drawText("Teraz", col1, y, subtitlePaint)
            canvas.drawText("Poprzednio", col2, y, subtitlePaint)
            canvas.drawText("Zmiana", col3, y, subtitlePaint)
            y += 14f
            val cur = data.current
            val rows = listOf(
                Quad4("TIR 70–180 mg/dL", pctFmt(cur.inRangePercent), pctFmt(prev.inRangePercent), delta(cur.inRangePercent, prev.inRangePercent, " p.p.")),
                Quad4("TAR > 180 mg/dL", pctFmt(cur.abovePercent), pctFmt(prev.abovePercent), delta(cur.abovePercent, prev.abovePercent, " p.p.")),
                Quad4("TBR < 70 mg/dL", pctFmt(cur.belowPercent), pctFmt(prev.belowPercent), delta(cur.belowPercent, prev.belowPercent, " p.p.")),
                Quad4("Średnia (mg/dL)", fmt0(cur.mean), fmt0(prev.mean), delta(cur.mean, prev.mean, "")),
                Quad4("GMI (%)", pctFmt(cur.gmiPercent), pctFmt(prev.gmiPercent), delta(cur.gmiPercent, prev.gmiPercent, " p.p.")),
                Quad4("CV (%)", pctFmt(cur.cvPercent), pctFmt(prev.cvPercent), delta(cur.cvPercent, prev.cvPercent, " p.p.")),
                Quad4("Mediana (mg/dL)", fmt0(cur.median), fmt0(prev.median), delta(cur.median, prev.median, "")),
            )
            for ((label, now, before, change) in rows) {
                ensure(13f)
                canvas.drawText(label, MARGIN, y, bodyPaint)
                canvas.drawText(now, col1, y, boldBodyPaint)
                canvas.drawText(before, col2, y, bodyPaint)
                canvas.drawText(change, col3, y, bodyPaint)
                y += 13f
            }
        }

        /**
         * Opens a new page and draws two hourly charts, one above the other: the percentile
         * profile, then the hourly mean. Heights are fixed and there is no ensure here, because a
         * fresh page starts at y = 54. The first chart spans 89–304 pt, the second 384–559 pt, and
         * the last note lands near 600 pt, well above BOTTOM.
         */
        fun drawProfilePage() {
            newPage()
            section("4. PROFIL AGP: MEDIANA I PASMA PERCENTYLI (GODZINY DOBY)")
            note("Jasne pasmo: 10.–90. percentyl; ciemne pasmo: 25.–75. (IQR); ciemna linia: mediana. Oś Y: 40–400 mg/dL.")
            val chartTop = y + 8f
            val chartHeight = 215f
            drawPercentileChart(chartTop, chartHeight)
            // The 34 pt below the chart leave room for the hour labels, drawn 14 pt under its
            // bottom, before the legend line.
            y = chartTop + chartHeight + 34f
            drawPercentileLegend()
            y += 10f
            divider()
            section("5. ŚREDNI PROFIL DOBOWY — ŚREDNIA GLIKEMII NA GODZINĘ")
            val chartTop2 = y + 6f
            val chartHeight2 = 175f
            drawMeanChart(chartTop2, chartHeight2)
            y = chartTop2 + chartHeight2 + 30f
            drawMeanLegend()
            y += 4f
            note("Godziny bez odczytów pozostają puste; zielenią zaznaczono pasmo celowe 70–180 mg/dL.")
        }

        /**
         * Places an hour at the middle of its 1/24 slot, so points fall between the tick marks,
         * which sit at slot edges. With x0 = 72 and width 473, hour 0 sits at about 81.9 and hour
         * 23 at about 535.1.
         */
        private fun xFor(x0: Float, width: Float, hour: Int): Float = x0 + (hour + 0.5f) / 24f * width

        /**
         * Maps a value to a page y, with larger values higher: the value is clamped to lo..hi,
         * then scaled into height above bottom. On the percentile chart (lo 40, span 360, height
         * 215), 180 mg/dL lands 140/360 × 215 ≈ 83.6 pt above the bottom, and anything under 40
         * sits on the bottom line.
         */
        private fun yFor(bottom: Float, lo: Float, hi: Float, span: Float, height: Float, value: Float): Float {
            val clamped = value.coerceIn(lo, hi)
            return bottom - (clamped - lo) / span * height
        }

        /**
         * Draws the target zone first, then the grid, axes and hour ticks, and finally the
         * percentile bands and median, so later drawing covers earlier. Hours are grouped into
         * runs of consecutive hours that have data, and each run is drawn separately, so hours
         * without data leave gaps rather than bridged bands.
         */
        private fun drawPercentileChart(top: Float, height: Float) {
            val axisLeft = MARGIN + 32f
            // Chart width: 555 - 72 - 10 = 473 pt, with a 10 pt margin to the right of the last
            // hour.
            val width = RIGHT - axisLeft - 10f
            val lo = 40f
            val hi = 400f
            val span = hi - lo
            val bottom = top + height

            // Strefa celowa 70–180 zielenią
            fillPaint.color = Color.rgb(236, 253, 245)
            canvas.drawRect(
                axisLeft,
                yFor(bottom, lo, hi, span, height, 180f),
                axisLeft + width,
                yFor(bottom, lo, hi, span, height, 70f),
                fillPaint,
            )

            val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(243, 244, 246); strokeWidth = 1f
            }
            val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(16, 185, 129); strokeWidth = 1f
                pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
            }
            val axisLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(107, 114, 128); textSize = 8f; textAlign = Paint.Align.RIGHT
            }
            // The grid values double as y-axis labels. 70 and 180 bound the target zone, so they
            // get the dashed green paint.
            for (value in listOf(40f, 70f, 100f, 150f, 180f, 250f, 300f, 400f)) {
                val py = yFor(bottom, lo, hi, span, height, value)
                val special = value == 70f || value == 180f
                canvas.drawLine(axisLeft, py, axisLeft + width, py, if (special) targetPaint else gridPaint)
                canvas.drawText(value.toInt().toString(), axisLeft - 4f, py + 3f, axisLabel)
            }

            val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(156, 163, 175); strokeWidth = 1.2f
            }
            canvas.drawLine(axisLeft, top, axisLeft, bottom, axisPaint)
            canvas.drawLine(axisLeft, bottom, axisLeft + width, bottom, axisPaint)
            val hourPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(107, 114, 128); textSize = 8f; textAlign = Paint.Align.CENTER
            }
            val hourStep = 3
            // Covers 0 to 24 inclusive in 3-hour steps, 9 ticks in all, with the last one labelled
            // 24:00 instead of wrapping to 00:00.
            for (hour in 0..24 step hourStep) {
                val px = axisLeft + (hour / 24f) * width
                canvas.drawLine(px, bottom, px, bottom + 4f, axisPaint)
                val label = if (hour == 24) "24:00" else "%02d:00".format(hour)
                canvas.drawText(label, px, bottom + 14f, hourPaint)
            }

            val outerBand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(224, 242, 254); style = Paint.Style.FILL
            }
            val innerBand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(186, 230, 253); style = Paint.Style.FILL
            }
            val medianLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(2, 132, 199); strokeWidth = 2.2f
                style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
            }
            val medianDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(2, 132, 199); style = Paint.Style.FILL
            }

            // Segmenty z danymi (przerwy przy brakach)
            var segmentStart = 0
            // Walks data.hourly by index 0 to 23, so the list is expected to hold 24 bands with
            // each index matching its hour. Each pass skips hours without data, then extends
            // segmentEnd to the end of the run. With data at hours 5–7 and 9, the runs are 5..7
            // and then 9 alone.
            while (segmentStart < 24) {
                if (!data.hourly[segmentStart].hasData) { segmentStart++; continue }
                var segmentEnd = segmentStart
                while (segmentEnd < 24 && data.hourly[segmentEnd].hasData) segmentEnd++
                val segment = data.hourly.subList(segmentStart, segmentEnd)
                // A one-hour run has no width to fill. It is drawn instead as two vertical
                // strokes, the 10–90 stroke with the thicker 25–75 stroke on top, plus a median
                // dot.
                if (segment.size == 1) {
                    // Pojedyncza godzina: pionowy odcinek + kropka
                    val band = segment[0]
                    val px = xFor(axisLeft, width, band.hour)
                    val whisker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.rgb(224, 242, 254)
                        strokeWidth = 6f
                    }
                    val whiskerInner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.rgb(186, 230, 253)
                        strokeWidth = 8f
                    }
                    // A missing percentile falls back to the median, and a missing median to 0.0,
                    // which yFor clamps onto the bottom line at 40.
                    canvas.drawLine(
                        px,
                        yFor(bottom, lo, hi, span, height, (band.p10 ?: band.median ?: 0.0).toFloat()),
                        px,
                        yFor(bottom, lo, hi, span, height, (band.p90 ?: band.median ?: 0.0).toFloat()),
                        whisker,
                    )
                    canvas.drawLine(
                        px,
                        yFor(bottom, lo, hi, span, height, (band.p25 ?: band.median ?: 0.0).toFloat()),
                        px,
                        yFor(bottom, lo, hi, span, height, (band.p75 ?: band.median ?: 0.0).toFloat()),
                        whiskerInner,
                    )
                    canvas.drawCircle(px, yFor(bottom, lo, hi, span, height, (band.median ?: 0.0).toFloat()), 2.6f, medianDot)
                } else {
                    // 10–90 poza 25–75
                    fillBand(axisLeft, width, bottom, lo, hi, span, height, segment,
                        high = { it.p90 }, low = { it.p10 }, paint = outerBand)
                    fillBand(axisLeft, width, bottom, lo, hi, span, height, segment,
                        high = { it.p75 }, low = { it.p25 }, paint = innerBand)
                    // Joins the medians of the run. Every band in a run longer than one hour must
                    // carry a median, or the !! throws.
                    val path = Path()
                    segment.forEachIndexed { idx, band ->
                        val px = xFor(axisLeft, width, band.hour)
                        val py = yFor(bottom, lo, hi, span, height, band.median!!.toFloat())
                        if (idx == 0) path.moveTo(px, py) else path.lineTo(px, py)
                    }
                    canvas.drawPath(path, medianLine)
                    // The dots are drawn after the line so they sit on top of it.
                    segment.forEach { band ->
                        val px = xFor(axisLeft, width, band.hour)
                        val py = yFor(bottom, lo, hi, span, height, band.median!!.toFloat())
                        canvas.drawCircle(px, py, 2.2f, medianDot)
                    }
                }
                segmentStart = segmentEnd
            }
        }

        /**
         * Fills the area between two percentile curves for one run: it traces the high values left
         * to right, then the low values right to left, and closes the path. For hours 5–7 the
         * outline is high5, high6, high7, low7, low6, low5. Both selectors must return a non-null
         * value for every band, or the !! throws.
         */
        private fun fillBand(
            axisLeft: Float,
            width: Float,
            bottom: Float,
            lo: Float,
            hi: Float,
            span: Float,
            height: Float,
            segment: List<AgpHourBand>,
            high: (AgpHourBand) -> Double?,
            low: (AgpHourBand) -> Double?,
            paint: Paint,
        ) {
            val path = Path()
            segment.forEachIndexed { idx, band ->
                val px = xFor(axisLeft, width, band.hour)
                val py = yFor(bottom, lo, hi, span, height, high(band)!!.toFloat())
                if (idx == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            for (idx in segment.indices.reversed()) {
                val band = segment[idx]
                val px = xFor(axisLeft, width, band.hour)
                val py = yFor(bottom, lo, hi, span, height, low(band)!!.toFloat())
                path.lineTo(px, py)
            }
            path.close()
            canvas.drawPath(path, paint)
        }

        /**
         * Draws four color swatches with labels on one baseline, at fixed x offsets; the colors
         * match the fills and the median line of the percentile chart. Only the first swatch uses
         * the local legend helper, which reads the mutable x.
         */
        private fun drawPercentileLegend() {
            var x = MARGIN + 32f
            val swatch = 14f
            fun legend(color: Int, label: String) {
                fillPaint.color = color
                canvas.drawRect(x, y - 7f, x + swatch, y + 1f, fillPaint)
                canvas.drawText(label, x + swatch + 6f, y, subtitlePaint)
            }
            legend(Color.rgb(224, 242, 254), "10.–90. percentyl")
            x = MARGIN + 152f
            fillPaint.color = Color.rgb(186, 230, 253)
            canvas.drawRect(x, y - 7f, x + swatch, y + 1f, fillPaint)
            canvas.drawText("25.–75. percentyl (IQR)", x + swatch + 6f, y, subtitlePaint)
            x = MARGIN + 302f
            fillPaint.color = Color.rgb(2, 132, 199)
            canvas.drawRect(x, y - 7f, x + swatch, y + 1f, fillPaint)
            canvas.drawText("Mediana", x + swatch + 6f, y, subtitlePaint)
            x = MARGIN + 382f
            fillPaint.color = Color.rgb(236, 253, 245)
            canvas.drawRect(x, y - 7f, x + swatch, y + 1f, fillPaint)
            canvas.drawText("Cel 70–180", x + swatch + 6f, y, subtitlePaint)
        }

        /**
         * Uses the same layout as the percentile chart with a 40–300 scale, and draws one dot per
         * hour that has a mean. prevX and prevY hold the last plotted point, and each new point is
         * joined to it by a line.
         */
        private fun drawMeanChart(top: Float, height: Float) {
            val axisLeft = MARGIN + 32f
            val width = RIGHT - axisLeft - 10f
            val lo = 40f
            val hi = 300f
            val span = hi - lo
            val bottom = top + height

            fillPaint.color = Color.rgb(236, 253, 245)
            canvas.drawRect(
                axisLeft,
                yFor(bottom, lo, hi, span, height, 180f),
                axisLeft + width,
                yFor(bottom, lo, hi, span, height, 70f),
                fillPaint,
            )

            val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(243, 244, 246); strokeWidth = 1f
            }
            val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(16, 185, 129); strokeWidth = 1f
                pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
            }
            val axisLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(107, 114, 128); textSize = 8f; textAlign = Paint.Align.RIGHT
            }
            for (value in listOf(50f, 70f, 100f, 150f, 180f, 200f, 250f, 300f)) {
                val py = yFor(bottom, lo, hi, span, height, value)
                val special = value == 70f || value == 180f
                canvas.drawLine(axisLeft, py, axisLeft + width, py, if (special) targetPaint else gridPaint)
                canvas.drawText(value.toInt().toString(), axisLeft - 4f, py + 3f, axisLabel)
            }

            val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(156, 163, 175); strokeWidth = 1.2f
            }
            canvas.drawLine(axisLeft, top, axisLeft, bottom, axisPaint)
            canvas.drawLine(axisLeft, bottom, axisLeft + width, bottom, axisPaint)
            val hourPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(107, 114, 128); textSize = 8f; textAlign = Paint.Align.CENTER
            }
            for (hour in 0..24 step 3) {
                val px = axisLeft + (hour / 24f) * width
                canvas.drawLine(px, bottom, px, bottom + 4f, axisPaint)
                val label = if (hour == 24) "24:00" else "%02d:00".format(hour)
                canvas.drawText(label, px, bottom + 14f, hourPaint)
            }

            val meanLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(14, 165, 233); strokeWidth = 2.4f
                style = Paint.Style.STROKE
            }
            val meanDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(2, 132, 199); style = Paint.Style.FILL
            }
            var prevX: Float? = null
            var prevY: Float? = null
            for (band in data.hourly) {
                // Hours with a null mean are skipped and get no dot.
                val mean = band.mean ?: continue
                val px = xFor(axisLeft, width, band.hour)
                val py = yFor(bottom, lo, hi, span, height, mean.toFloat())
                    .coerceIn(top, bottom)
                val pxSafe = prevX
                val pySafe = prevY
                if (pxSafe != null && pySafe != null) {
                    canvas.drawLine(pxSafe, pySafe, px, py, meanLine)
                }
                canvas.drawCircle(px, py, 2.6f, meanDot)
                prevX = px
                prevY = py
            }
        }

        /**
         * Two swatches with labels at fixed x positions, colored like the target zone and the mean
         * line.
         */
        private fun drawMeanLegend() {
            fillPaint.color = Color.rgb(16, 185, 129)
            canvas.drawRect(MARGIN + 32f, y - 7f, MARGIN + 46f, y + 1f, fillPaint)
            canvas.drawText("Zakres docelowy (70–180 mg/dL)", MARGIN + 52f, y, subtitlePaint)
            fillPaint.color = Color.rgb(14, 165, 233)
            canvas.drawRect(MARGIN + 232f, y - 7f, MARGIN + 246f, y + 1f, fillPaint)
            canvas.drawText("Średnia wartość glikemii w danej godzinie", MARGIN + 252f, y, subtitlePaint)
        }

        /** Nowa strona: rozbicie tydzień/weekend, noc/dzień, TIR dnia po dniu lub miesiąc po miesiącu, insulina i znaczniki. */
        fun drawBreakdownPage() {
            // The breakdown always starts on its own page, after the profile page.
            newPage()
            section("6. ROZBICIE WYNIKÓW WG PORY DOBY I DNIA TYGODNIA")
            // Missing blocks are dropped, so the rows present keep the order weekday, weekend,
            // night, daytime. The note appears only when all four are null.
            val blocks = listOfNotNull(data.weekday, data.weekend, data.night, data.daytime)
            if (blocks.isEmpty()) {
                note("Za mało odczytów, by rozbić wyniki na dni powszednie / weekend oraz noc / dzień.")
            } else {
                val col1 = MARGIN + 200f
                val col2 = MARGIN + 270f
                val col3 = MARGIN + 340f
                val col4 = MARGIN + 420f
                canvas.drawText("Zakres", MARGIN, y, subtitlePaint)
                canvas.drawText("Odczyty", col1, y, subtitlePaint)
                canvas.drawText("TIR %", col2, y, subtitlePaint)
                canvas.drawText("Średnia", col3, y, subtitlePaint)
                canvas.drawText("Min–Max", col4, y, subtitlePaint)
                y += 14f
                for (block in blocks) {
                    ensure(13f)
                    canvas.drawText(block.label, MARGIN, y, bodyPaint)
                    canvas.drawText("${block.count}", col1, y, bodyPaint)
                    canvas.drawText("%.1f %%".format(block.tirPercent), col2, y, boldBodyPaint)
                    canvas.drawText(fmt0(block.mean), col3, y, bodyPaint)
                    canvas.drawText(
                        if (block.min != null && block.max != null) "${block.min}–${block.max}" else "--",
                        col4,
                        y,
                        bodyPaint,
                    )
                    y += 13f
                }
            }

            y += 6f
            divider()
            // A non-null monthly list selects the per-month table; otherwise the per-day table is
            // drawn.
            if (data.monthly != null) {
                drawMonthlySection()
            } else {
                drawDailySection()
            }
            y += 6f
            divider()
            drawInsulinSection()
            drawAnnotationsSection()
        }

        /**
         * Draws one row per day in data.daily: the date with its weekday abbreviation, the count,
         * TIR, mean, and the shares under 54 and over 250 mg/dL. Rows use 11 pt spacing, tighter
         * than the other tables, and ensure breaks the page as needed.
         */
        private fun drawDailySection() {
            section("7. TIR DNIA PO DNIU")
            if (data.daily.isEmpty()) {
                note("Brak odczytów w oknie raportu.")
                return
            }
            val c1 = MARGIN + 110f
            val c2 = MARGIN + 180f
            val c3 = MARGIN + 250f
            val c4 = MARGIN + 330f
            val c5 = MARGIN + 410f
            canvas.drawText("Data", MARGIN, y, subtitlePaint)
            canvas.drawText("Odczyty", c1, y, subtitlePaint)
            canvas.drawText("TIR %", c2, y, subtitlePaint)
            canvas.drawText("Śr. mg/dL", c3, y, subtitlePaint)
            canvas.drawText("< 54 %", c4, y, subtitlePaint)
            canvas.drawText("> 250 %", c5, y, subtitlePaint)
            y += 13f
            for (day in data.daily) {
                ensure(11f)
                // dayOfWeek.value % 7 maps Sunday (7) to "nd" at index 0 and Monday (1) to "pn" at
                // index 1.
                canvas.drawText("${dayFormat.format(day.date)} (${weekdayShort[day.date.dayOfWeek.value % 7]})", MARGIN, y, bodyPaint)
                canvas.drawText("${day.count}", c1, y, bodyPaint)
                canvas.drawText("%.1f %%".format(day.tirPercent), c2, y, bodyPaint)
                canvas.drawText(fmt0(day.mean), c3, y, bodyPaint)
                canvas.drawText("%.1f %%".format(day.veryLowPercent), c4, y, bodyPaint)
                canvas.drawText("%.1f %%".format(day.veryHighPercent), c5, y, bodyPaint)
                y += 11f
            }
        }

        /**
         * Same table as the daily one, with one row per month and an extra column for days with
         * data.
         */
        private fun drawMonthlySection() {
            section("7. TIR MIESIĄC PO MIESIĄCU")
            // The caller only reaches this method when monthly is non-null; the early return gives
            // the loop a non-null list.
            val months = data.monthly ?: return
            val c1 = MARGIN + 100f
            val c2 = MARGIN + 190f
            val c3 = MARGIN + 270f
            val c4 = MARGIN + 350f
            val c5 = MARGIN + 420f
            val c6 = MARGIN + 480f
            canvas.drawText("Miesiąc", MARGIN, y, subtitlePaint)
            canvas.drawText("Dni z danymi", c1, y, subtitlePaint)
            canvas.drawText("Odczyty", c2, y, subtitlePaint)
            canvas.drawText("TIR %", c3, y, subtitlePaint)
            canvas.drawText("Śr. mg/dL", c4, y, subtitlePaint)
            canvas.drawText("< 54 %", c5, y, subtitlePaint)
            canvas.drawText("> 250 %", c6, y, subtitlePaint)
            y += 13f
            for (month in months) {
                ensure(11f)
                canvas.drawText(monthFormat.format(month.month), MARGIN, y, bodyPaint)
                canvas.drawText("${month.daysWithData}", c1, y, bodyPaint)
                canvas.drawText("${month.count}", c2, y, bodyPaint)
                canvas.drawText("%.1f %%".format(month.tirPercent), c3, y, bodyPaint)
                canvas.drawText(fmt0(month.mean), c4, y, bodyPaint)
                canvas.drawText("%.1f %%".format(month.veryLowPercent), c5, y, bodyPaint)
                canvas.drawText("%.1f %%".format(month.veryHighPercent), c6, y, bodyPaint)
                y += 11f
            }
        }

        /** Sekcja 8: podsumowanie i pozycje zdarzeń insuliny z historii pompy. */
        private fun drawInsulinSection() {
            section("8. INSULINA Z HISTORII POMPY")
            val ins = data.insulin
            // Without insulin data, only an explanatory note is printed, and the event list below
            // is skipped as well.
            if (ins == null) {
                note("Historia pompy nie zawiera zdarzeń insuliny dla tego zakresu (lub historia nie jest jeszcze zsynchronizowana).")
                return
            }
            val col1 = MARGIN + 260f
            val col2 = MARGIN + 330f
            val col3 = MARGIN + 430f
            canvas.drawText("Pozycja", MARGIN, y, subtitlePaint)
            canvas.drawText("Liczba zdarzeń", col1, y, subtitlePaint)
            canvas.drawText("Jednostki (J)", col2, y, subtitlePaint)
            canvas.drawText("Udział w TDD", col3, y, subtitlePaint)
            y += 14f
            // Count and TDD share may be missing for a row and then print "--"; units always print
            // with two decimals.
            for (row in ins.rows) {
                ensure(13f)
                canvas.drawText(row.label, MARGIN, y, bodyPaint)
                canvas.drawText(row.count?.toString() ?: "--", col1, y, bodyPaint)
                canvas.drawText("%.2f".format(row.units), col2, y, bodyPaint)
                canvas.drawText(row.tddSharePercent?.let { "%.0f %%".format(it) } ?: "--", col3, y, bodyPaint)
                y += 13f
            }
            // The 4 pt gap separates the per-row table from the totals lines below.
            y += 4f
            ensure(13f)
            canvas.drawText("Suma dobowa (TDD):", MARGIN, y, bodyPaint)
            canvas.drawText("%.2f J".format(ins.totalDailyInsulin), MARGIN + 110f, y, boldBodyPaint)
            canvas.drawText("Średnia dobowa:", MARGIN + 220f, y, bodyPaint)
            canvas.drawText(ins.avgDailyInsulin?.let { "%.2f J".format(it) } ?: "--", MARGIN + 320f, y, boldBodyPaint)
            y += 13f
            canvas.drawText("Największy bolus:", MARGIN, y, bodyPaint)
            canvas.drawText("%.2f J".format(ins.maxBolusUnits), MARGIN + 110f, y, boldBodyPaint)
            y += 12f
            note("Liczba zdarzeń automatycznej bazy dla okna powyżej 31 dni to sumy godzinowe.")
            note("Planowana baza (tryb manualny 770G/680G) nie jest odczytywana z historii; TDD = bolusy dostarczone + automatyczna baza.")

            // Lista zdarzeń insuliny (czas · J · typ)
            if (data.insulinEvents.isNotEmpty()) {
                y += 8f
                ensure(13f)
                canvas.drawText("Zdarzenia insuliny (czas · J · typ)", MARGIN, y, subtitlePaint)
                y += 14f
                // Events are listed oldest first, sorted here rather than kept in the order given.
                // Each line shows date(event.timestampMs), the units, and a label for the event's
                // kind.
                for (event in data.insulinEvents.sortedBy { it.timestampMs }) {
                    ensure(13f)
                    canvas.drawText(date(event.timestampMs), MARGIN, y, bodyPaint)
                    canvas.drawText("%.2f J".format(event.units), MARGIN + 200f, y, bodyPaint)
                    canvas.drawText(
                        when (event.kind) {
                            // Each known kind maps to its own label; any other kind prints "Inny".
                            InsulinEventKind.MEAL_BOLUS -> "Posiłkowy"
                            InsulinEventKind.CORRECTION -> "Korekcyjny"
                            InsulinEventKind.MEAL_CORRECTION -> "Posiłkowy+korekcyjny"
                            InsulinEventKind.AUTOMATIC_BOLUS -> "Automatyczny"
                            InsulinEventKind.MANUAL_BOLUS -> "Ręczny"
                            InsulinEventKind.AUTO_BASAL -> "Auto baza"
                            else -> "Inny"
                        },
                        MARGIN + 300f,
                        y,
                        bodyPaint,
                    )
                    y += 13f
                }
            }
        }

        /**
         * Draws one line per annotation with its date and kind; when the annotation has a note, a
         * second line follows, indented 20 pt. Each line checks for room separately, so a note can
         * land on the page after its heading line.
         */
        private fun drawAnnotationsSection() {
            section("9. ZNACZNIKI UŻYTKOWNIKA")
            if (data.annotations.isEmpty()) {
                note("Brak znaczników w tym zakresie.")
                return
            }
            for (annotation in data.annotations) {
                ensure(13f)
                canvas.drawText("${date(annotation.tsMs)} · ${annotation.kind}", MARGIN, y, bodyPaint)
                y += 13f
                annotation.note?.let {
                    ensure(13f)
                    canvas.drawText(it, MARGIN + 20f, y, bodyPaint)
                    y += 13f
                }
            }
        }
    }
}
