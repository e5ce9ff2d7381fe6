/*
 * Parses release tags, compares version strings and formats download progress and size for update
 * checks, all from plain strings and byte counts.
 */
package pl.elbenex.mglycemia

import java.util.Locale

/** "…/releases/tag/v1.2.3" → "v1.2.3". */
fun parseTagFromReleaseUrl(url: String): String? =
    Regex("/releases/tag/([^/?#]+)").find(url)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

/** Tytuł pierwszego wpisu w atomowym feedzie (np. "v1.2.3"). */
fun parseAtomTitle(xml: String): String? =
    Regex("<entry>[\\s\\S]*?<title>([^<]+)</title>").find(xml)
        ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }

/**
 * For example, 50 of 200 bytes gives 25; the result is null when the total is zero or negative.
 */
fun downloadProgressPercent(bytesRead: Long, totalBytes: Long): Int? {
    if (totalBytes <= 0L) return null
    // Negative reads act as 0, and reads past the total cap at 100.
    return ((bytesRead.coerceAtLeast(0L) * 100) / totalBytes).toInt().coerceIn(0, 100)
}

/**
 * 1572864 bytes gives "1.5 MB"; the locale sets the decimal separator.
 */
fun formatMegabytes(bytes: Long, locale: Locale = Locale.getDefault()): String =
    String.format(locale, "%.1f MB", bytes.coerceAtLeast(0L) / (1024.0 * 1024.0))

private fun compareVersionsParts(s: String): List<Int> =
    Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

/**
 * Porównuje dwa "numery wersji": sekwencje liczb (znaki niebędące cyframi,
 * np. kropki i prefiksy typu "v", są ignorowane). <0: pierwsza starsza, 0: równe,
 * >0: pierwsza nowsza. Brakujące składowe = 0, więc "1.2" == "1.2.0".
 */
fun compareVersions(candidate: String, current: String): Int {
    val ai = compareVersionsParts(candidate)
    val bi = compareVersionsParts(current)
    val n = maxOf(ai.size, bi.size)
    for (k in 0 until n) {
        // Missing parts count as 0, so "1.10" vs "1.9" gives 10 - 9 = 1.
        val d = (ai.getOrElse(k) { 0 }) - (bi.getOrElse(k) { 0 })
        // Returns the first nonzero difference itself, not just its sign.
        if (d != 0) return d
    }
    return 0
}
