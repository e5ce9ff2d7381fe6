/*
 * Turns the app log and a logcat capture into a shareable diagnostics report, saved either as a
 * single text file or as a ZIP archive. Every line passes through redact, which masks MAC
 * addresses, IPv4 addresses, e-mail addresses and secret key/value pairs. Redacted lines that
 * isKeyLine recognises (bonding, CCCD 2902, 2A50 reads, GATT link, MTU and connection events) are
 * copied into a "key lines" section at the top. writeTxt and writeZip both rely on buildReport for
 * the main text, and collectLogcat supplies the logcat input.
 */
package pl.elbenex.mglycemia

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds the "export diagnostics" TXT/ZIP report: the app log plus a
 * best-effort logcat snapshot, run through [redact] and [isKeyLine] so
 * personal data (MACs, IPs, e-mails, tokens) is scrubbed and the
 * bonding/CCCD/GATT-timeline lines stand out.
 */
object LogExport {

    /**
     * Six hex byte pairs joined by ':' or '-', for example "AA:bb:01:23:45:67".
     */
    private val MAC = Regex("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")
    private val IPV4 = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Case-insensitive; it matches the key, the ':' or '=' separator and the first run of
     * non-space characters after it.
     */
    private val SECRET_VALUE = Regex("(?i)\\b(token|password|passwd|secret|api[_-]?key|pairing[_-]?code)\\s*[:=]\\s*\\S+")

    /**
     * The patterns run in a fixed order, so each later pattern only sees text the earlier ones
     * left unchanged.
     */
    fun redact(line: String): String {
        var out = line
        out = MAC.replace(out, "[REDACTED-MAC]")
        out = IPV4.replace(out, "[REDACTED-IP]")
        out = EMAIL.replace(out, "[REDACTED-EMAIL]")
        // The key is kept and the separator is always rewritten to '='. For example, "token: abc"
        // has no '=', so the key cuts to "token" at the ':' and the result is "token=[REDACTED]".
        // "password=x" becomes "password=[REDACTED]".
        out = SECRET_VALUE.replace(out) { m -> m.value.substringBefore('=').substringBefore(':') + "=[REDACTED]" }
        return out
    }

    fun isKeyLine(line: String): Boolean {
        // The line is lowercased first, so every check below is a case-insensitive substring test.
        val l = line.lowercase()
        if (l.contains("bond=") || l.contains("bond state") || l.contains("pairing failed") ||
            l.contains("pairing request") || l.contains("bondeddevices")) return true
        // The 2902 descriptor lines only count when they mention a descriptor read or write, not
        // just any line containing 2902.
        if ((l.contains("descriptor read") || l.contains("descriptor write")) && l.contains("2902")) return true
        if (l.contains("read 2a50")) return true
        // These are plain substring tests, so "mtu" also matches inside longer words and
        // "nterval=" matches "interval=".
        if (l.contains("sendresponse rejected") || l.contains("phy update") ||
            l.contains("gatt link down") || l.contains("gatt link up") ||
            l.contains("gatt disconnect") || l.contains("mtu") || l.contains("nterval=") ||
            l.contains("onconnectionupdated") || l.contains("onmtuchanged") ||
            l.contains("onserverconnectionstate") || l.contains("onclientconnectionstate")) return true
        if (l.contains("hci snoop")) return true
        return false
    }

    /**
     * This filters on the raw lines and redacts afterwards, whereas buildReport redacts first and
     * then filters.
     */
    fun keyLines(lines: List<String>): List<String> = lines.filter(::isKeyLine).map(::redact)

    /**
     * Heading shown in an exported diagnostics file (TXT and ZIP).
     *
     * Diagnostics are written **in plaintext**, so the user must never paste
     * a file with this header publicly; hand it privately to someone
     * supporting them instead.
     */
    const val UNENCRYPTED_NOTICE =
        "Uwaga: ten plik NIE JEST SZYFROWANY (jak eksport CSV). " +
            "Nie wysyłaj go publicznie; przekaż wyłącznie osobie wspierającej diagnostykę."

    /**
     * Builds the full report text: key-lines section first, then the full
     * app log, then the raw logcat snapshot. All sections are redacted.
     */
    fun buildReport(appLog: String, logcatLines: List<String>, nowMs: Long = System.currentTimeMillis()): String {
        // Locale.ROOT keeps the digits ASCII, and the time uses the JVM default time zone.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(nowMs))
        // An empty log has no lines, so its section shows the empty-log placeholder.
        val redactedApp = if (appLog.isEmpty()) emptyList() else appLog.lineSequence().map(::redact).toList()
        val redactedLogcat = logcatLines.map(::redact)
        // The key lines are taken from the already-redacted text, so this section never shows
        // anything the full sections hide.
        val keys = (redactedApp + redactedLogcat).filter(::isKeyLine)
        return buildString {
            appendLine("MGlikemia: diagnostyka ($ts)")
            appendLine(UNENCRYPTED_NOTICE)
            appendLine()
            appendLine("== Kluczowe linie (bond / 2902 / 2a50 / GATT) ==")
            if (keys.isEmpty()) appendLine("(brak)") else keys.forEach { appendLine(it) }
            appendLine()
            appendLine("== Log aplikacyjny ==")
            if (redactedApp.isEmpty()) appendLine("(pusty)") else redactedApp.forEach { appendLine(it) }
            appendLine()
            appendLine("== logcat ==")
            if (redactedLogcat.isEmpty()) appendLine("(niedostępny lub pusty)") else redactedLogcat.forEach { appendLine(it) }
        }
    }

    /**
     * A bounded, best-effort `logcat -d -v threadtime` snapshot. Returns an
     * empty list on any failure.
     */
    fun collectLogcat(maxLines: Int = 2000): List<String> {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime", "*:D"))
            // The process is destroyed, and its streams closed, whether reading succeeds or fails.
            try {
                p.inputStream.bufferedReader().useLines { s ->
                    val all = s.toList()
                    if (all.size > maxLines) all.takeLast(maxLines) else all
                }
            } finally {
                p.destroy()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Writes the report into [dir]; returns the file. */
    fun writeTxt(dir: File, appLog: String, logcatLines: List<String>): File {
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Cannot create diagnostics directory")
        // The file name is stamped to the second in the default time zone.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(System.currentTimeMillis()))
        val file = File(dir, "diagnostyka-$stamp.txt")
        file.writeText(buildReport(appLog, logcatLines), Charsets.UTF_8)
        return file
    }

    /** ZIP variant: `diagnostyka.txt` plus a `kluczowe-linie.txt` companion. */
    @Throws(IOException::class)
    fun writeZip(dir: File, appLog: String, logcatLines: List<String>): File {
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Cannot create diagnostics directory")
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(System.currentTimeMillis()))
        // The key-line list is built again here with the same steps buildReport uses, so the
        // companion entry matches the report's first section.
        val report = buildReport(appLog, logcatLines)
        val redactedApp = appLog.lineSequence().map(::redact).toList()
        val redactedLogcat = logcatLines.map(::redact)
        val keys = (redactedApp + redactedLogcat).filter(::isKeyLine).joinToString("\n")
        val file = File(dir, "diagnostyka-$stamp.zip")
        // use closes the ZipOutputStream, which finishes the archive and flushes the buffered file
        // stream even if a write throws.
        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("diagnostyka.txt"))
            zip.write(report.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("kluczowe-linie.txt"))
            // The companion entry also begins with the plaintext notice, and a blank key list is
            // replaced by a placeholder line.
            zip.write(
                ("$UNENCRYPTED_NOTICE\n\n" + (keys.ifBlank { "(brak kluczowych linii)" }) + "\n")
                    .toByteArray(Charsets.UTF_8),
            )
            zip.closeEntry()
        }
        return file
    }
}
