/*
 * Builds one self-contained HTML string from an AgpReportData by appending everything to a single
 * StringBuilder. render writes the head with inline styles, the title and a meta line, then calls
 * the section writers in a fixed order, and each writer appends its own heading and table to that
 * same builder. A section whose data is null or empty writes nothing, except the insulin section,
 * which always prints its heading and then either a table or a fixed message. Every timestamp is
 * formatted in the report's zone with one shared pattern, and text values are escaped before they
 * reach the markup.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import pl.elbenex.mglycemia.AnnotationRow
import pl.elbenex.mglycemia.ChartInsulinEvent
import pl.elbenex.mglycemia.GlucoseUnit

/**
 * Renders [AgpReportData] into a self-contained HTML document.
 *
 * The document embeds its own light-theme CSS (dark text on white, table borders).
 */
object AgpHtmlReport {

    /**
     * One formatter is shared by every timestamp in the report: minute precision with no seconds
     * and no zone suffix, applied after each instant is moved into data.zone.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * Escapes the title in both the title element and the h1, so markup characters in it display
     * as text.
     */
    fun render(data: AgpReportData, title: String): String {
        val zone = data.zone
        return buildString {
            append("<!doctype html>\n<html>\n<head>\n")
            append("<meta charset=\"utf-8\">\n")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
            append("<title>").append(esc(title)).append("</title>\n")
            append(CSS)
            append("</head>\n<body>\n")

            append("<h1>").append(esc(title)).append("</h1>\n")
            // Joins the window label, the formatted range, the pump model and the unit label with
            // middle dots; a null model falls back to a fixed name. unitLabel returns constant
            // text, so it needs no escaping.
            append("<p class=\"meta\">")
                .append(esc(data.windowLabel)).append(" · ")
                .append(esc(rangeText(data.fromMs, data.toMs, zone))).append(" · ")
                .append(esc(data.pumpModel ?: "MiniMed")).append(" · ")
                .append(unitLabel(data.unit))
            append("</p>\n")

            // Every section writer appends straight to this builder and returns nothing, so the
            // order of these calls is the order of sections in the output.
            summarySection(this, data)
            comparisonSection(this, data)
            hourlySection(this, data)
            dailySection(this, data)
            splitsSection(this, data)
            insulinSection(this, data)
            annotationsSection(this, data)

            // The footer formats generatedAtMs in the same zone as the range in the meta line.
            append("<p class=\"meta footer\">Wygenerowano ")
                .append(esc(Instant.ofEpochMilli(data.generatedAtMs).atZone(zone).format(timeFormat)))
            append("</p>\n</body>\n</html>\n")
        }
    }

    private fun summarySection(sb: StringBuilder, data: AgpReportData) {
        val c = data.current
        // Each row goes through row(), which escapes both cells. Null statistics print as "--"
        // through num and pct.
        sb.append("<h2>Podsumowanie</h2>\n<table>\n")
        row(sb, "Odczyty", c.count.toString())
        row(sb, "Średnia", "${num(c.mean)} mg/dL")
        row(sb, "Odchylenie standardowe", num(c.sd))
        row(sb, "CV", pct(c.cvPercent))
        row(sb, "GMI", pct(c.gmiPercent))
        row(sb, "Mediana", "${num(c.median)} mg/dL")
        // Min and max are interpolated directly, so a missing end shows "--", for example "--–180
        // mg/dL".
        row(sb, "Min–max", "${c.min ?: "--"}–${c.max ?: "--"} mg/dL")
        row(sb, "TIR (70–180)", pct(c.inRangePercent))
        row(sb, "Poniżej 70", pct(c.belowPercent))
        row(sb, "Powyżej 180", pct(c.abovePercent))
        row(sb, "Epizody poniżej 54", c.level2Episodes.toString())
        row(sb, "Dni z danymi / pełnymi", "${data.daysWithData} / ${data.daysWithFullData}")
        sb.append("</table>\n")
    }

    private fun comparisonSection(sb: StringBuilder, data: AgpReportData) {
        // With no previous period the whole section, heading included, is left out. Each row reads
        // previous then current, for example "62.0% → 68.5%".
        val prev = data.previous ?: return
        val cur = data.current
        sb.append("<h2>Porównanie z poprzednim okresem</h2>\n<table>\n")
        row(sb, "Średnia", "${num(prev.mean)} → ${num(cur.mean)} mg/dL")
        row(sb, "CV", "${pct(prev.cvPercent)} → ${pct(cur.cvPercent)}")
        row(sb, "TIR", "${pct(prev.inRangePercent)} → ${pct(cur.inRangePercent)}")
        row(sb, "Poniżej 70", "${pct(prev.belowPercent)} → ${pct(cur.belowPercent)}")
        row(sb, "Powyżej 180", "${pct(prev.abovePercent)} → ${pct(cur.abovePercent)}")
        sb.append("</table>\n")
    }

    private fun hourlySection(sb: StringBuilder, data: AgpReportData) {
        // Only bands flagged hasData are listed, so hours without readings are dropped rather than
        // shown as blank rows. If none remain, nothing is written.
        val bands = data.hourly.filter { it.hasData }
        if (bands.isEmpty()) return
        sb.append("<h2>Pasma godzinowe</h2>\n<table>\n")
        sb.append("<thead><tr><th>Godzina</th><th>N</th><th>Śr.</th><th>Mediana</th><th>P25–P75</th><th>P10–P90</th></tr></thead>\n")
        for (b in bands) {
            sb.append("<tr>")
            // The hour is zero-padded to two digits, so 7 becomes "07".
            sb.append("<td>").append(String.format(Locale.US, "%02d", b.hour)).append("</td>")
            sb.append("<td>").append(b.count).append("</td>")
            sb.append("<td>").append(num(b.mean)).append("</td>")
            sb.append("<td>").append(num(b.median)).append("</td>")
            sb.append("<td>").append(num(b.p25)).append("–").append(num(b.p75)).append("</td>")
            sb.append("<td>").append(num(b.p10)).append("–").append(num(b.p90)).append("</td>")
            sb.append("</tr>\n")
        }
        sb.append("</table>\n")
    }

    private fun dailySection(sb: StringBuilder, data: AgpReportData) {
        val monthly = data.monthly
        val daily = data.daily
        // Monthly summaries, when present, replace the per-day table, and the return below skips
        // daily even if it has entries. A non-null monthly list that is empty still prints its
        // heading and header row.
        if (monthly != null) {
            sb.append("<h2>Miesiące</h2>\n<table>\n")
            sb.append("<thead><tr><th>Miesiąc</th><th>Dni</th><th>N</th><th>Śr.</th><th>TIR</th></tr></thead>\n")
            for (m in monthly) {
                sb.append("<tr>")
                sb.append("<td>").append(esc(m.month.toString())).append("</td>")
                sb.append("<td>").append(m.daysWithData).append("</td>")
                sb.append("<td>").append(m.count).append("</td>")
                sb.append("<td>").append(num(m.mean)).append("</td>")
                sb.append("<td>").append(pct(m.tirPercent)).append("</td>")
                sb.append("</tr>\n")
            }
            sb.append("</table>\n")
            return
        }
        // This per-day path runs only when monthly is null, and it writes nothing for an empty
        // list.
        if (daily.isEmpty()) return
        sb.append("<h2>Dni</h2>\n<table>\n")
        sb.append("<thead><tr><th>Dzień</th><th>N</th><th>Śr.</th><th>TIR</th><th>&lt;54</th><th>&gt;250</th></tr></thead>\n")
        for (d in daily) {
            sb.append("<tr>")
            sb.append("<td>").append(esc(d.date.toString())).append("</td>")
            sb.append("<td>").append(d.count).append("</td>")
            sb.append("<td>").append(num(d.mean)).append("</td>")
            sb.append("<td>").append(pct(d.tirPercent)).append("</td>")
            sb.append("<td>").append(pct(d.veryLowPercent)).append("</td>")
            sb.append("<td>").append(pct(d.veryHighPercent)).append("</td>")
            sb.append("</tr>\n")
        }
        sb.append("</table>\n")
    }

    private fun splitsSection(sb: StringBuilder, data: AgpReportData) {
        // listOfNotNull keeps the fixed order of weekday, weekend, night and daytime, and drops
        // any split that is null.
        val rows = listOfNotNull(data.weekday, data.weekend, data.night, data.daytime)
        if (rows.isEmpty()) return
        sb.append("<h2>Przekroje</h2>\n<table>\n")
        sb.append("<thead><tr><th></th><th>N</th><th>Śr.</th><th>TIR</th><th>Min–max</th></tr></thead>\n")
        for (s in rows) {
            sb.append("<tr>")
            sb.append("<td>").append(esc(s.label)).append("</td>")
            sb.append("<td>").append(s.count).append("</td>")
            sb.append("<td>").append(num(s.mean)).append("</td>")
            sb.append("<td>").append(pct(s.tirPercent)).append("</td>")
            // Min and max print with toString, and each missing end shows "--".
            sb.append("<td>").append(s.min?.toString() ?: "--").append("–")
                .append(s.max?.toString() ?: "--").append("</td>")
            sb.append("</tr>\n")
        }
        sb.append("</table>\n")
    }

    private fun insulinSection(sb: StringBuilder, data: AgpReportData) {
        sb.append("<h2>Insulina</h2>\n")
        val insulin = data.insulin
        // A null insulin summary prints the message and returns before the events block, so
        // insulinEvents are not listed in that case.
        if (insulin == null) {
            sb.append("<p>Historia pompy nie zawiera zdarzeń insuliny dla tego zakresu.</p>\n")
            return
        }
        sb.append("<table>\n")
        for (r in insulin.rows) {
            // The count suffix appears only when count is non-null. For example, units 12.5 and
            // count 4 give "12.50 J (4)".
            val count = r.count?.let { " ($it)" } ?: ""
            row(sb, r.label, "${num(r.units, "%.2f")} J$count")
        }
        row(sb, "Suma dobowa (TDD)", "${num(insulin.totalDailyInsulin, "%.2f")} J")
        row(sb, "Średnia dobowa", "${num(insulin.avgDailyInsulin, "%.2f")} J")
        row(sb, "Największy bolus", "${num(insulin.maxBolusUnits, "%.2f")} J")
        sb.append("</table>\n")

        val events = data.insulinEvents
        // sortedBy returns a new list in timestamp order, so the events appear chronologically
        // while data.insulinEvents keeps its own order.
        if (events.isEmpty()) return
        sb.append("<h3>Zdarzenia insuliny</h3>\n<table>\n")
        sb.append("<thead><tr><th>Czas</th><th>J</th><th>Typ</th></tr></thead>\n")
        for (e in events.sortedBy { it.timestampMs }) {
            sb.append("<tr>")
            sb.append("<td>").append(esc(Instant.ofEpochMilli(e.timestampMs).atZone(data.zone).format(timeFormat))).append("</td>")
            sb.append("<td>").append(num(e.units, "%.2f")).append("</td>")
            sb.append("<td>").append(esc(e.kind.name)).append("</td>")
            sb.append("</tr>\n")
        }
        sb.append("</table>\n")
    }

    private fun annotationsSection(sb: StringBuilder, data: AgpReportData) {
        // Annotations are written in the order given and are not sorted, unlike insulin events.
        if (data.annotations.isEmpty()) return
        sb.append("<h2>Znaczniki</h2>\n<ul>\n")
        for (a in data.annotations) {
            sb.append("<li>")
                .append(esc(Instant.ofEpochMilli(a.tsMs).atZone(data.zone).format(timeFormat)))
                .append(" — ").append(esc(a.kind))
            // The note and its separator are appended only when the note is non-null.
            a.note?.let { sb.append(" · ").append(esc(it)) }
            sb.append("</li>\n")
        }
        sb.append("</ul>\n")
    }

    // --- format helpers -------------------------------------------------

    private fun rangeText(fromMs: Long, toMs: Long, zone: ZoneId): String {
        // Both ends are formatted in the same zone and joined with a spaced en dash.
        val from = Instant.ofEpochMilli(fromMs).atZone(zone).format(timeFormat)
        val to = Instant.ofEpochMilli(toMs).atZone(zone).format(timeFormat)
        return "$from – $to"
    }

    private fun unitLabel(unit: GlucoseUnit): String =
        if (unit == GlucoseUnit.MMOL) "mmol/L" else "mg/dL"

    /**
     * A null value gives "--". Otherwise the value is formatted with the pattern, one decimal by
     * default, so 142.36 gives "142.4". Locale.US forces a dot as the decimal separator whatever
     * the device locale is.
     */
    private fun num(value: Double?, pattern: String = "%.1f"): String =
        if (value == null) "--" else String.format(Locale.US, pattern, value)

    /**
     * Uses the same one-decimal rounding as num and appends a percent sign, so 68.44 gives
     * "68.4%". Null gives "--" with no sign.
     */
    private fun pct(value: Double?): String =
        if (value == null) "--" else "${String.format(Locale.US, "%.1f", value)}%"

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun esc(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Writes a two-cell row and escapes both the label and the value, so callers pass plain text,
     * not markup.
     */
    private fun row(sb: StringBuilder, label: String, value: String) {
        sb.append("<tr><td>").append(esc(label)).append("</td><td>").append(esc(value)).append("</td></tr>\n")
    }

    /**
     * This compile-time constant is appended inside the head. The raw string's closing newline
     * ends the style line before the closing head tag.
     */
    private const val CSS = """<style>body{font-family:system-ui,sans-serif;margin:24px;color:#111;background:#fff;}h1{font-size:22px;margin:0 0 4px;}h2{font-size:17px;margin:22px 0 6px;}h3{font-size:15px;margin:14px 0 4px;}.meta{color:#555;font-size:13px;margin:0 0 12px;}.footer{margin-top:24px;}table{border-collapse:collapse;width:100%;font-size:13px;margin-bottom:8px;}th,td{border:1px solid #ddd;padding:4px 8px;text-align:left;}th{background:#f4f4f5;}tr:nth-child(even) td{background:#fafafa;}ul{font-size:13px;padding-left:18px;}</style>
"""
}
