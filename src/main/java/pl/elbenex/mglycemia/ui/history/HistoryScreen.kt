/*
 * Renders a filterable history list built from two sources: raw text lines whose fields are
 * separated by " | ", and user annotations. The selected filter is kept across configuration
 * changes as a string. The visible entries are recomputed only when the lines, filter,
 * annotations, labels or date format change. The MARKER filter shows annotations newest first,
 * each with a delete action. Every other filter passes the lines through matches and then
 * parseEntry. Above the list sit the filter chips, a shown/total counter with an export button,
 * and an optional lag label.
 */
package pl.elbenex.mglycemia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import pl.elbenex.mglycemia.AnnotationKinds
import pl.elbenex.mglycemia.AnnotationRow
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.components.ActionButton
import pl.elbenex.mglycemia.ui.components.ChipRow
import pl.elbenex.mglycemia.ui.components.PillChip
import pl.elbenex.mglycemia.ui.components.appLocale
import pl.elbenex.mglycemia.ui.theme.AccentCyan
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.InsulinBasal
import pl.elbenex.mglycemia.ui.theme.InsulinBolus

@Composable
fun HistoryScreen(
    lines: List<String>,
    total: Int,
    onExport: () -> Unit,
    modifier: Modifier = Modifier,
    /** Opóźnienie historii w sekundach; null ukrywa pasek opóźnienia. */
    historyLagS: Int? = null,
    /** Adnotacje użytkownika — pokazywane w filtrze MARKER. */
    annotations: List<AnnotationRow> = emptyList(),
    onDeleteAnnotation: (Long) -> Unit = {},
) {
    // The filter is stored by enum name, so rememberSaveable only has to save a plain string.
    var filter by rememberSaveable { mutableStateOf("ALL") }
    // If the saved name matches no HistoryFilter entry, valueOf throws and the screen falls back
    // to ALL instead of crashing.
    val activeFilter = runCatching { HistoryFilter.valueOf(filter) }.getOrDefault(HistoryFilter.ALL)
    val locale = appLocale()
    // The formatter is rebuilt only when the app locale changes, and it formats timestamps as
    // short date plus short time.
    val dateFmt = remember(locale) { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale) }
    // Mapa kind → etykieta.
    val kindLabel = mapOf(
        "meal" to stringResource(R.string.annotation_kind_meal),
        "exercise" to stringResource(R.string.annotation_kind_exercise),
        "bad_reading" to stringResource(R.string.annotation_kind_bad_reading),
        "note" to stringResource(R.string.annotation_kind_note),
    )

    // Every value the list is derived from is a key here, so changing the filter or receiving new
    // lines or annotations recomputes the list. Otherwise the cached result is reused across
    // recompositions.
    val shown = remember(lines, activeFilter, annotations, kindLabel, dateFmt) {
        if (activeFilter == HistoryFilter.MARKER) {
            // Annotations ignore the text lines entirely and are ordered by tsMs, largest first.
            // An unknown kind gets the "note" label, and a missing note becomes an empty detail,
            // which HistoryRow then hides.
            annotations.sortedByDescending { it.tsMs }.map { a ->
                HistoryEntry(
                    time = dateFmt.format(Date(a.tsMs)),
                    seq = "",
                    title = kindLabel[a.kind] ?: kindLabel.getValue("note"),
                    detail = a.note.orEmpty(),
                    accent = Color(AnnotationKinds.color(a.kind)),
                    annotationId = a.id,
                )
            }
        } else {
            // The lines keep their incoming order. A line is parsed only after it passes the
            // filter.
            lines.asSequence().filter { matches(it, activeFilter) }.map(::parseEntry).toList()
        }
    }

    Column(modifier.fillMaxWidth()) {
        ChipRow(Modifier.padding(bottom = 10.dp)) {
            // Each chip stores its enum name back into the saved filter state, and that change
            // triggers the recomputation above.
            HistoryFilter.entries.forEach { f ->
                PillChip(stringResource(f.labelRes), f == activeFilter, { filter = f.name })
            }
        }

        // Licznik + akcja eksportu.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f): licznik zajmuje resztę szerokości obok przycisku.
            Text(
                text = stringResource(R.string.history_count_format, shown.size, total),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                modifier = Modifier.weight(1f),
            )
            // The counter shows shown.size against total. For example, a BOLUS filter that keeps
            // 12 of 300 lines shows both numbers, letting the user see how much the filter hides.
            Spacer(Modifier.width(8.dp))
            ActionButton(
                stringResource(R.string.history_export_short),
                onExport,
                Modifier.widthIn(min = 120.dp),
                icon = Icons.Filled.FileDownload,
            )
        }

        // Pasek opóźnienia historii: do 15 s na żywo, powyżej – oczekiwanie.
        if (historyLagS != null) {
            // Any lag of 15 s or less, including zero or a negative value, counts as live and is
            // shown in the in-range colour. A lag of 40 instead shows the pending text with 40 in
            // the high colour.
            val label = if (historyLagS <= 15) {
                stringResource(R.string.history_lag_live)
            } else {
                stringResource(R.string.history_lag_pending, historyLagS)
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = if (historyLagS <= 15) GlucoseInRange else GlucoseHigh,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        // The empty state covers both an empty source and a filter that matches nothing.
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.no_events),
                    style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
                )
            }
        } else {
            // weight(1f) lets the list take the height left under the header rows so it scrolls
            // within it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Only entries that carry an annotationId get a delete callback. The MARKER branch
                // sets that id from the annotation, and the callback passes the id back to
                // onDeleteAnnotation.
                itemsIndexed(shown) { _, entry ->
                    HistoryRow(
                        entry,
                        onDelete = entry.annotationId?.let { id -> { onDeleteAnnotation(id) } },
                    )
                }
            }
        }
    }
}

/**
 * Type IDs that the PUMP_EVENTS filter accepts. They are compared as exact strings against the
 * first token of a line's third field.
 */
private val PUMP_EVENT_TYPE_IDS = setOf(
    "0xF00A", "0xF00B", "0x03FC",
    "0xF01A", "0xF00F", "0xF010", "0xF002", "0xF004",
)

/**
 * Keyword filters test case-insensitive substrings anywhere in the raw line, so a keyword
 * appearing in the details also counts as a match.
 */
private fun matches(line: String, f: HistoryFilter): Boolean = when (f) {
    HistoryFilter.ALL -> true
    HistoryFilter.MARKER -> true // wykluczone upstream — switch nie jest wolany dla MARKER
    HistoryFilter.BOLUS -> line.contains("Bolus", true) || line.contains("mikrobolus", true) ||
        line.contains("Posiłek", true) || line.contains("bolus", true)
    HistoryFilter.BASAL -> line.contains("baza", true) || line.contains("bazy", true) ||
        line.contains("insuliny", true) || line.contains("pętli", true) || line.contains("basal", true)
    HistoryFilter.CGM -> line.contains("glukozy", true) || line.contains("Kalibracja", true) ||
        line.contains("CGM", true) || line.contains("BG", true)
    HistoryFilter.ALARMS -> line.contains("Alarm", true) || line.contains("ostrzeżenie", true) ||
        line.contains("Wstrzymanie", true)
    // Zdarzenia pompy: typ-ID z trzeciej kolumny wpisu musi być na liście PUMP_EVENT_TYPE_IDS.
    HistoryFilter.PUMP_EVENTS -> {
        // For "12:00 | 42 | 0xABCD X | ...", this takes "0xABCD". A line with fewer than three
        // fields gives null, which is not in the set, so it is rejected.
        val type = line.split(" | ").getOrNull(2)?.substringBefore(' ')?.trim()
        type in PUMP_EVENT_TYPE_IDS
    }
}

/** Dzieli wpis "czas | numer | typ | szczegóły..." na pola wiersza historii. */
private fun parseEntry(raw: String): HistoryEntry {
    // Missing fields become empty strings, so a line without any " | " yields only a time and no
    // separate kind.
    val p = raw.split(" | ")
    val time = p.getOrNull(0)?.trim().orEmpty()
    val seq = p.getOrNull(1)?.trim().orEmpty()
    val kind = p.getOrNull(2)?.trim().orEmpty()
    // All fields after the third are rejoined with " · ", so details that contained the separator
    // stay on one line.
    val detail = p.drop(3).joinToString(" · ").trim()
    // Kompaktuj kod zdarzenia "0x...ZDARZENIE" → "ZDARZENIE".
    val type = when {
        // This assumes six code characters plus a space. For example, "0xABCD MEAL" becomes
        // "MEAL". A code of seven characters or fewer, such as "0xABCDE", is kept whole.
        kind.startsWith("0x") && kind.length > 7 -> kind.substring(7).trim()
        // With no kind field, the whole raw line becomes the title.
        kind.isBlank() -> raw
        else -> kind
    }
    // The first matching keyword wins. A line mentioning both an alarm and a bolus is therefore
    // coloured as an alarm.
    val accent = when {
        raw.contains("Alarm", true) || raw.contains("Wstrzymanie", true) -> GlucoseLow
        raw.contains("Bolus", true) || raw.contains("mikrobolus", true) -> InsulinBolus
        raw.contains("baza", true) || raw.contains("bazy", true) -> InsulinBasal
        raw.contains("glukozy", true) || raw.contains("Kalibracja", true) -> GlucoseInRange
        else -> AccentCyan
    }
    // Parsed lines pass no annotationId, so they never get a delete button.
    return HistoryEntry(time, seq, type, detail, accent)
}

/**
 * Draws one entry as a rounded card: a coloured accent bar, then the title, an optional detail and
 * a monospace time line, and a delete button when a callback is given.
 */
@Composable
private fun HistoryRow(entry: HistoryEntry, onDelete: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pasek akcentu
        Box(
            Modifier
                .width(4.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(entry.accent),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) makes the text column take the space between the accent bar and the optional
        // delete button, and the ellipsis limits are applied within that width.
        Column(Modifier.weight(1f)) {
            Text(
                entry.title,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank detail is skipped entirely, so rows without a note do not keep an empty
            // line.
            if (entry.detail.isNotBlank()) {
                Text(
                    entry.detail,
                    style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.primary),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // "12:00 · 42" when a sequence number exists. Annotations pass an empty seq, so they
            // show only the time.
            val meta = if (entry.seq.isNotBlank()) "${entry.time} · ${entry.seq}" else entry.time
            Text(
                meta,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The callback's presence alone decides whether the button appears, so the caller controls
        // which rows are deletable.
        if (onDelete != null) {
            // Guzik usuwania tylko dla adnotacji użytkownika.
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = onDelete, content = annotationDeleteIcon)
        }
    }
}
