/*
 * CSV export, backup export and import, and the AGP report as PDF and HTML, run from the
 * app's start with readings stored through ReadingStore; then the rules underneath (AGP builder,
 * backup import of broken files, CSV export columns).
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.domain.analytics.AgpReportBuilder
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs

/**
 * Uses the same native graphics mode and phone screen qualifiers as AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ExportImportReportsTest {

    private val app get() = RuntimeEnvironment.getApplication() as PumpApp
    private var dashboard: ActivityController<PumpDashboardActivity>? = null
    /**
     * Null until launch(). shared() and the picker step read the started activities from it.
     */
    private val activity: Activity? get() = dashboard?.get()

    @After
    fun tearDown() {
        dashboard?.pause()?.stop()?.destroy()
        // Idles the main looper after teardown, so posted work ends within this test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** [days] of readings every 30 min up to a minute ago, stored as the app stores them. */
    private fun seed(store: ReadingStore, days: Int): List<Pair<Long, Int>> {
        val end = System.currentTimeMillis() - 60_000L
        val n = days * 48
        return (0 until n).map { k -> end - (n - 1 - k) * 1_800_000L to 45 + (k * 37) % 230 }.onEach { (ts, g) ->
            store.insertReading(ReadingRow(ts, g, "FLAT", 0.5, 1.5f, 0.8f, true, 120f, 80, false, false))
        }
    }

    private fun launch(): Activity {
        // Sets up the same start state as AlertsTest.launch. The Bluetooth permissions are also
        // granted.
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        // FileProvider keeps its roots in a static map that outlives each test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        return Robolectric.buildActivity(PumpDashboardActivity::class.java).setup().also { dashboard = it }.get()
    }

    /**
     * Idles first and then probes, so work posted by the last click runs before each check. On the
     * 30-second deadline it fails with the latest toast, since export and import errors show up as
     * toasts.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000L
        while (true) {
            Screen.idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > deadline) fail("$what; last toast: ${ShadowToast.getTextOfLatestToast()}")
            Thread.sleep(20)
        }
    }

    /** The intent inside the next chooser the activity starts. */
    private fun shared(): Intent {
        // Takes the next started activity off the shadow's queue, so each call sees a new start.
        val chooser = await("no chooser") { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Suppress("DEPRECATION")
    private fun stream(send: Intent) = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

    private fun toast(text: String) = await("no toast '$text'") { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    @Test
    fun exportCsvFromHistoryTabSharesReadingsAndEventsMatchingTheStore() {
        val store = ReadingStore(app)
        // Fourteen days give 672 readings.
        val readings = seed(store, 14)
        store.insertEvents(listOf(EventRow(7, readings[5].first, 3, "Bolus 2,5 U \"meal\"")))
        launch()
        Screen.click("History")
        Screen.click("Export")
        val send = shared()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        val files = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { String(read(it)).trimEnd().lines() }
        // Column 0 is timestamp_iso, so epoch_ms and glucose_mgdl are columns 1 and 2.
        assertEquals(listOf("epoch_ms", "glucose_mgdl"), files[0][0].split(",").subList(1, 3))
        assertEquals(readings, files[0].drop(1).map { it.split(",").let { c -> c[1].toLong() to c[2].toInt() } })
        assertEquals(store.countReadings(), files[0].size - 1)
        val iso = Instant.ofEpochMilli(readings[5].first).toString()
        // The event text has a comma and quotes. It is wrapped in quotes, and each inner quote is
        // doubled.
        assertEquals(listOf("sequence,type_id,timestamp_iso,epoch_ms,text", "7,3,$iso,${readings[5].first},\"Bolus 2,5 U \"\"meal\"\"\""), files[1])
    }

    @Test
    fun exportBackupSharesOneFileAndImportOnFreshInstallRestoresReadings() {
        val readings = ReadingStore(app).use { seed(it, 14) }
        launch()
        Screen.click("Settings")
        Screen.click("Export backup")
        val send = shared()
        assertEquals(Intent.ACTION_SEND, send.action)
        // Copies the shared backup out before the database is deleted.
        val backup = File.createTempFile("minimed_backup", ".csv").apply { deleteOnExit(); writeBytes(read(stream(send))) }

        // A fresh install: the app's database goes, as when the app's data is cleared.
        (PumpController::class.java.getDeclaredField("store").apply { isAccessible = true }.get(app.controller) as ReadingStore).close()
        assertTrue(app.deleteDatabase(ReadingStore.DB_NAME))
        // A file that is not a backup fails; the shared backup restores the readings.
        val notBackup = File(app.cacheDir, "notes.txt").apply { writeText("shopping list\nmilk\n") }
        // The non-backup file is imported first and must fail with the header message. The real
        // backup must then report every seeded reading.
        for ((file, message) in listOf(
            notBackup to app.getString(R.string.import_failed, "Unrecognized CSV header"),
            backup to app.getString(R.string.import_success, readings.size, 0, 0, 0),
        )) {
            Screen.click("Import backup")
            val picker = await("no picker") { shadowOf(activity).nextStartedActivityForResult }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Delivers the picked file to the activity as the OPEN_DOCUMENT result.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            toast(message)
        }
        assertEquals(readings, ReadingStore(app).use { it.queryGlucoseMerged(0, Long.MAX_VALUE) })
    }

    @Test
    fun agpReportPdfAndHtmlShowTimeInRangePercentilesAndDailyRowsOfTwoWeeks() {
        val readings = seed(ReadingStore(app), 14)
        launch()
        val values = readings.map { it.second }
        // TIR is the share of readings from 70 to 180 inclusive, formatted with one decimal as the
        // reports print it.
        val tir = "%.1f".format(values.count { it in 70..180 } * 100.0 / values.size)
        val sorted = values.sorted()
        // Linear interpolation between closest ranks at h = (n − 1)·p. For example, with 672
        // values and p = 0.1, h = 67.1, which gives sorted[67] + 0.1·(sorted[68] − sorted[67]).
        // The index is clamped at the top.
        fun pct(p: Double) = ((sorted.size - 1) * p).let { h ->
            sorted[floor(h).toInt()] + (h - floor(h)) * (sorted[minOf(floor(h).toInt() + 1, sorted.size - 1)] - sorted[floor(h).toInt()])
        }
        val zone = ZoneId.systemDefault()
        // Groups by local date; 14 days of readings can span 15 dates.
        val days = readings.groupBy { Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate() }

        Screen.click("Analytics")
        Screen.click("Export AGP PDF")
        val pdfSend = shared()
        assertEquals("application/pdf", pdfSend.type)
        // ISO-8859-1 maps each byte to one char, so the PDF's text operators can be searched as
        // strings.
        val pdf = read(stream(pdfSend)).also { File("target/agp-report.pdf").writeBytes(it) }.toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue(Regex("/Type /Page ").findAll(pdf).count() >= 3)
        assertTrue(pdf.contains("($tir %) Tj"))
        assertTrue(pdf.contains("(%.0f - %.0f mg/dL) Tj".format(pct(0.10), pct(0.90))))
        assertTrue(pdf.contains("(%.0f - %.0f mg/dL) Tj".format(pct(0.25), pct(0.75))))
        val dayFormat = DateTimeFormatter.ofPattern("dd.MM")
        // Literal parentheses inside PDF strings are escaped with a backslash, so the date is
        // followed by "\(".
        assertTrue(days.keys.all { pdf.contains("(${it.format(dayFormat)} \\(") })

        Screen.click("Settings")
        Screen.click("Export AGP report (HTML)")
        val htmlSend = shared()
        assertEquals("text/html", htmlSend.type)
        val html = String(read(stream(htmlSend))).also { File("target/agp-report.html").writeText(it) }
        assertTrue(html.contains(" · MiniMed · mg/dL</p>"))
        assertTrue(html.contains("<td>TIR (70–180)</td><td>$tir%</td>"))
        assertTrue(html.contains("<td>Mediana</td><td>%.1f mg/dL</td>".format(pct(0.5))))
        for ((day, rows) in days) {
            val dayTir = "%.1f".format(rows.count { it.second in 70..180 } * 100.0 / rows.size)
            // In the format string, %% is a literal %, so the row ends with the day's TIR percent.
            assertTrue(html.contains("<tr><td>$day</td><td>${rows.size}</td><td>%.1f</td><td>$dayTir%%".format(rows.map { it.second }.average())))
        }
    }

    @Test
    fun agpReportWithOneDayOfDataSaysThereIsTooLittle() {
        seed(ReadingStore(app), 1)
        launch()
        // One day of readings is too little for the report, both as PDF and as HTML.
        val message = app.getString(R.string.agp_report_no_data)
        Screen.click("Analytics")
        Screen.click("Export AGP PDF")
        toast(message)
        ShadowToast.reset()
        Screen.click("Settings")
        Screen.click("Export AGP report (HTML)")
        toast(message)
        // Neither export starts a share chooser.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun agpBuilderCountsBandsPercentilesEpisodesDailyRowsAndInsulin() {
        val day = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli()
        fun at(h: Int, m: Int, d: Int = 0) = day + d * 86_400_000L + h * 3_600_000L + m * 60_000L
        // Out of order on purpose, with one non-positive value that is dropped.
        val readings = listOf(at(12, 0) to 200, at(0, 0) to 50, at(0, 5) to 60, at(0, 10) to 100, at(12, 5) to 260,
            at(8, 0, 1) to 65, at(8, 5, 1) to 180, at(8, 10, 1) to 70, at(9, 0, 1) to 0)
        val insulin = listOf(ChartInsulinEvent("a", at(8, 0), 3.0, InsulinEventKind.MEAL_BOLUS),
            ChartInsulinEvent("b", at(9, 0), 1.0, InsulinEventKind.CORRECTION),
            ChartInsulinEvent("c", at(10, 0), 0.5, InsulinEventKind.AUTO_BASAL))
        // The period ends at midnight after the second day and spans two days.
        val data = AgpReportBuilder.build(at(0, 0, 2), 2 * 86_400_000L, null, GlucoseUnit.MGDL, readings, emptyList(),
            insulin, zone = ZoneOffset.UTC)
        val c = data.current
        assertEquals(listOf(8, 1, 2, 3, 1, 1), listOf(c.count, c.veryLowCount, c.lowCount, c.inRangeCount, c.highCount, c.veryHighCount))
        // Same interpolation as pct above, over 50, 60, 65, 70, 100, 180, 200, 260. Median: h =
        // 3.5 gives 70 + 0.5·30 = 85. p25: h = 1.75 gives 63.75. p10: h = 0.7 gives 57. p90: h =
        // 6.3 gives 200 + 0.3·60 = 218.
        listOf(123.125, 85.0, 63.75, 185.0, 57.0, 218.0).zip(listOf(c.mean, c.median, c.p25, c.p75, c.p10, c.p90))
            .forEach { (expected, actual) -> assertEquals(expected, actual!!, 1e-9) }
        // 50 then 60 at night: one very-low run and one low run; 65 the next morning: a second low run.
        assertEquals(listOf(1, 2, 1, 1), listOf(c.level2Episodes, c.level1Episodes, c.nightLevel2Episodes, c.nightLevel1Episodes))
        assertNull(data.previous)
        // Day one holds 200, 50, 60, 100 and 260: five readings, sum 670, one in range. Day two
        // holds 65, 180 and 70, with the 0 already gone: sum 315.
        assertEquals(listOf("2024-01-01 5 1 670 1 1", "2024-01-02 3 2 315 0 0"),
            data.daily.map { "${it.date} ${it.count} ${it.inRangeCount} ${it.sumMgDl} ${it.veryLowCount} ${it.veryHighCount}" })
        assertEquals(listOf(0 to 3, 8 to 3, 12 to 2), data.hourly.filter { it.hasData }.map { it.hour to it.count })
        assertEquals(listOf(3, 2, 0), listOf(data.daysInPeriod, data.daysWithData, data.daysWithFullData))
        val ins = data.insulin!!
        // The insulin total is 3 + 1 + 0.5 = 4.5, which is 2.25 a day over the two days; 3.0 is
        // the largest bolus.
        assertEquals(listOf(4.5, 2.25, 3.0), listOf(ins.totalDailyInsulin, ins.avgDailyInsulin, ins.maxBolusUnits))
        assertEquals(listOf(2, 1, 1, 1), listOf(ins.rows[0].count, ins.rows[1].count, ins.rows[2].count, ins.rows.last().count))
    }

    @Test
    fun backupImportRejectsModifiedAndTruncatedFilesWithoutChangingTheStoreAndSkipsKnownReadings() {
        // Separate database names keep the source and target stores apart within one test.
        val source = ReadingStore(app, "source.db")
        (0 until 3).forEach { source.insertReading(ReadingRow(1_700_000_000_000L + it * 300_000L, 120 + it * 10, null, null, null, null, null, null, null, null, false)) }
        source.insertEvents(listOf(EventRow(4, 1_700_000_000_000L, 2, "Bolus, \"x\"")))
        source.insertAnnotation(1_700_000_300_000L, "meal", "pasta")
        val backup = java.io.ByteArrayOutputStream().also { source.exportBackupCsv(it, 1L) }.toString("UTF-8")
        val target = ReadingStore(app, "target.db")
        val lines = backup.trimEnd().lines()
        for ((broken, message) in listOf(
            backup.replaceFirst(",130,", ",131,") to "Incomplete or modified backup",
            lines.dropLast(1).joinToString("\n", postfix = "\n") to "Missing backup footer",
        )) {
            try {
                target.importBackupCsv(broken.byteInputStream())
                fail("imported a broken backup: $message")
            } catch (e: java.io.IOException) {
                assertEquals(message, e.message)
            }
            // After each refused file the target is still empty, so a broken backup stores no row.
            assertEquals(listOf(0, 0), listOf(target.countReadings(), target.countEvents()))
        }
        assertEquals(ImportResult(3, 0, 1, 0, 0, 0, 1), target.importBackupCsv(backup.byteInputStream()))
        assertEquals(source.queryGlucoseMerged(0, Long.MAX_VALUE), target.queryGlucoseMerged(0, Long.MAX_VALUE))
        assertEquals("pasta", target.queryAnnotations(0, Long.MAX_VALUE).single().note)
        // Importing the same file again skips all three readings, because they are already stored.
        assertEquals(3, target.importBackupCsv(backup.byteInputStream()).readingsSkipped)
    }

    @Test
    fun csvExportWritesEveryColumnWithEmptyNullsRangeFlagAndAnnotation() {
        val store = ReadingStore(app)
        // The booleans are written as 1 and 0, the null cells of the second row are left empty,
        // and glucose_mmol 9.99 is derived from 180.
        store.insertReading(ReadingRow(1_700_000_000_000L, 180, "UP", 1.5, 2.25f, 0.8f, true, 100.5f, 77, false, true))
        store.insertReading(ReadingRow(1_700_000_300_000L, null, null, null, null, null, null, null, null, null, false))
        // The annotation shares the first reading's timestamp, so it fills that row's annotation
        // column.
        store.insertAnnotation(1_700_000_000_000L, "meal")
        store.insertEvents(listOf(EventRow(5, null, 2, "no time")))
        val (readings, events) = store.exportCsv(File(app.filesDir, "csv")).map { it.readText().trimEnd().lines() }
        assertEquals(listOf(
            "timestamp_iso,epoch_ms,glucose_mgdl,glucose_mmol,trend,roc_mgdl_min,iob_u,basal_u_h,basal_automated," +
                "reservoir_u,battery_pct,battery_charging,sensor_limit,annotation",
            "2023-11-14T22:13:20Z,1700000000000,180,9.99,UP,1.5,2.25,0.8,1,100.5,77,0,1,meal",
            "2023-11-14T22:18:20Z,1700000300000,,,,,,,,,,,0,",
        ), readings)
        // An event with a null time leaves both timestamp cells empty.
        assertEquals("5,2,,,\"no time\"", events[1])
    }
}
