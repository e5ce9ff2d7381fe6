/*
 * Parses release tags, compares version strings and formats download progress and size for update
 * checks, all from plain strings and byte counts.
 *
 * Looks for a newer build than the hard-coded installed version. It asks a JSON manifest first
 * and, only when that check fails, asks GitHub's releases API, the redirect target of the
 * latest-release page and the releases Atom feed, keeping the highest version found. Every probe
 * returns an UpdateCheck of Found, None or Failed, and latest merges them so that None wins only
 * when every source agrees. A found AvailableUpdate feeds download, which streams the APK into the
 * cache and keeps it only if its package and signers match the running app. install then hands
 * that file to the system installer, and notifyAvailable posts a notification that opens the
 * dashboard.
 */
package pl.elbenex.mglycemia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

private fun versionParts(s: String): List<Int> =
    Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

/**
 * Porównuje dwa "numery wersji": sekwencje liczb (znaki niebędące cyframi,
 * np. kropki i prefiksy typu "v", są ignorowane). <0: pierwsza starsza, 0: równe,
 * >0: pierwsza nowsza. Brakujące składowe = 0, więc "1.2" == "1.2.0".
 */
fun compareVersions(candidate: String, current: String): Int {
    val ai = versionParts(candidate)
    val bi = versionParts(current)
    val n = maxOf(ai.size, bi.size)
    for (k in 0 until n) {
        // Missing parts count as 0, so "1.10" vs "1.9" gives 10 - 9 = 1.
        val d = (ai.getOrElse(k) { 0 }) - (bi.getOrElse(k) { 0 })
        // Returns the first nonzero difference itself, not just its sign.
        if (d != 0) return d
    }
    return 0
}

/**
 * Checks the download manifest and the GitHub releases for a newer app build,
 * downloads its APK and starts the system installer.
 */
class UpdateChecker(private val context: Context) {

    /** Preference "updates"/<key> overrides the fixed URL [default], e.g. to point at a local server. */
    private fun urlSetting(key: String, default: String): String =
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).getString(key, null) ?: default

    /**
     * Runs on the IO dispatcher because every probe does blocking HTTP. The manifest's answer is
     * final whenever it is Found or None; only a Failed manifest falls through to the GitHub
     * sources.
     */
    suspend fun latest(): UpdateCheck = withContext(Dispatchers.IO) {
        val manifest = latestFromManifest()
        when (manifest) {
            is UpdateCheck.Found, UpdateCheck.None -> manifest
            else -> {
                // Both sources are queried even when the first finds a release, so the higher of
                // the two versions can be picked.
                val fromApi = latestFromApi()
                val fromRedirect = latestFromRedirect()
                // The as? casts drop None and Failed results, so best is null unless at least one
                // source found a release.
                val best = listOfNotNull(fromApi as? UpdateCheck.Found, fromRedirect as? UpdateCheck.Found)
                    .maxWithOrNull { a, b -> compareVersions(a.update.version, b.update.version) }
                // BuildConfig.VERSION_NAME is the installed version
                if (best != null && compareVersions(best.update.version, BuildConfig.VERSION_NAME) > 0) {
                    best
                } else {
                    // API and redirect results are Found only for versions above the installed
                    // one, so this Atom fallback runs only when neither of them found a release.
                    val fromAtom = latestFromAtom()
                    val bestWithAtom = listOfNotNull(best, fromAtom as? UpdateCheck.Found)
                        .maxWithOrNull { a, b -> compareVersions(a.update.version, b.update.version) }
                    when {
                        bestWithAtom != null && compareVersions(bestWithAtom.update.version, BuildConfig.VERSION_NAME) > 0 ->
                            bestWithAtom
                        // None is reported only when all three GitHub sources answered None. Any
                        // mix, for example API None with redirect Failed, yields Failed, so
                        // callers can tell "up to date" apart from "could not check".
                        fromApi == UpdateCheck.None && fromRedirect == UpdateCheck.None && fromAtom == UpdateCheck.None ->
                            UpdateCheck.None
                        else -> UpdateCheck.Failed
                    }
                }
            }
        }
    }

    /**
     * A 404 means no manifest is published and counts as no update. Any other non-200 status, a
     * parse error or a blank version counts as Failed.
     */
    private fun latestFromManifest(): UpdateCheck {
        val conn = openRaw(urlSetting("manifest_url", MANIFEST)) ?: return UpdateCheck.Failed
        return try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> UpdateCheck.None
                HttpURLConnection.HTTP_OK -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // Strips one leading v and then one leading V, so "v1.2" becomes "1.2".
                    val version = json.optString("version").trim().removePrefix("v").removePrefix("V")
                    if (version.isBlank()) {
                        UpdateCheck.Failed
                    } else {
                        // optInt gives 0 when the field is missing. A positive versionCode decides
                        // on its own against VERSION_CODE 111, for example 112 counts as newer
                        // whatever the version string says. Otherwise the version string is compared.
                        val versionCode = json.optInt("versionCode", 0)
                        val newer = if (versionCode > 0) versionCode > BuildConfig.VERSION_CODE
                        else compareVersions(version, BuildConfig.VERSION_NAME) > 0
                        if (!newer) {
                            UpdateCheck.None
                        } else {
                            // A blank apkUrl or pageUrl falls back to a download-site URL, built
                            // from the version for the APK.
                            UpdateCheck.Found(
                                AvailableUpdate(
                                    version = version,
                                    notes = json.optString("notes"),
                                    apkUrl = json.optString("apkUrl").ifBlank {
                                        "https://downloads.example/pobierz/MGLycemia-$version.apk"
                                    },
                                    pageUrl = json.optString("pageUrl").ifBlank {
                                        "https://downloads.example/aplikacja/MGlikemia"
                                    },
                                ),
                            )
                        }
                    }
                }
                else -> UpdateCheck.Failed
            }
        } catch (_: Exception) {
            // Network errors and malformed JSON all collapse into Failed.
            UpdateCheck.Failed
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn.disconnect()
        }
    }

    /**
     * Asks the REST endpoint for the latest release. A 404, meaning no release is published,
     * counts as None.
     */
    private fun latestFromApi(): UpdateCheck {
        val conn = open(urlSetting("releases_api_url", RELEASES_API)) ?: return UpdateCheck.Failed
        return try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> UpdateCheck.None
                HttpURLConnection.HTTP_OK -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // The tag name serves as the version, with a v or V prefix removed as in the
                    // manifest path.
                    val version = json.optString("tag_name")
                        .trim()
                        .removePrefix("v")
                        .removePrefix("V")
                    if (version.isBlank()) {
                        UpdateCheck.Failed
                    } else if (compareVersions(version, BuildConfig.VERSION_NAME) <= 0) {
                        UpdateCheck.None
                    } else {
                        UpdateCheck.Found(
                            AvailableUpdate(
                                version = version,
                                notes = json.optString("body").trim(),
                                apkUrl = firstApkUrl(json, version),
                                pageUrl = json.optString("html_url"),
                            ),
                        )
                    }
                }
                else -> UpdateCheck.Failed
            }
        } catch (_: Exception) {
            UpdateCheck.Failed
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the download-site APK URL built from the version string.
     */
    private fun firstApkUrl(json: JSONObject, version: String): String {
        return "https://downloads.example/pobierz/MGLycemia-$version.apk"
    }

    /**
     * Takes the tag from where the latest-release page redirects. If no tag can be resolved, the
     * result is Failed.
     */
    private fun latestFromRedirect(): UpdateCheck {
        val tag = runCatching { resolveLatestTag() }.getOrNull() ?: return UpdateCheck.Failed
        return foundForTag(tag)
    }

    /**
     * Takes the tag from parseAtomTitle. A non-200 status or a missing title is Failed, and
     * finally still disconnects after these early returns.
     */
    private fun latestFromAtom(): UpdateCheck {
        val conn = openRaw(urlSetting("releases_atom_url", RELEASES_ATOM)) ?: return UpdateCheck.Failed
        return try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return UpdateCheck.Failed
            val atom = conn.inputStream.bufferedReader().use { it.readText() }
            val tag = parseAtomTitle(atom) ?: return UpdateCheck.Failed
            foundForTag(tag)
        } catch (_: Exception) {
            UpdateCheck.Failed
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shared by the redirect and Atom paths, which know only a tag. The release notes stay empty,
     * and the page URL points at that tag.
     */
    private fun foundForTag(tag: String): UpdateCheck {
        val version = tag.removePrefix("v").removePrefix("V")
        if (version.isBlank()) return UpdateCheck.Failed
        if (compareVersions(version, BuildConfig.VERSION_NAME) <= 0) return UpdateCheck.None
        return UpdateCheck.Found(
            AvailableUpdate(
                version = version,
                notes = "",
                apkUrl = "https://downloads.example/pobierz/MGLycemia-$version.apk",
                pageUrl = "https://github.com/$REPO_OWNER/$REPO_NAME/releases/latest/tag/$tag",
            ),
        )
    }

    /**
     * Follows redirects by hand, up to MAX_REDIRECTS hops, because openWeb turns off automatic
     * following. The tag is parsed from whichever URL finally answers 200.
     */
    private fun resolveLatestTag(): String? {
        var url = URL(urlSetting("releases_latest_url", RELEASES_LATEST))
        repeat(MAX_REDIRECTS) {
            val conn = openWeb(url.toString()) ?: return null
            try {
                when (conn.responseCode) {
                    in 300..399 -> {
                        val location = conn.getHeaderField("Location") ?: return null
                        // The two-argument URL constructor resolves a relative Location against
                        // the current URL, so "/x/releases/tag/v2" becomes absolute.
                        url = URL(url, location)
                    }
                    // If the very first request answers 200, the tag is parsed from the original
                    // latest-release URL itself.
                    HttpURLConnection.HTTP_OK -> return parseTagFromReleaseUrl(url.toString())
                    else -> return null
                }
            } finally {
                conn.disconnect()
            }
        }
        // If every hop is a redirect and none answers 200, the lookup gives up.
        return null
    }

    /** Downloads the APK to cache and returns it; null on any failure. */
    suspend fun download(
        update: AvailableUpdate,
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null,
    ): File? = withContext(Dispatchers.IO) {
        // The file name depends only on the version, so downloading the same version again
        // overwrites the earlier file.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "ElbeNexCGM-${update.version}.apk")
        // Opening the file, the transfer and the checks all sit inside the try below, so their
        // exceptions become null with the partial file deleted.
        val conn = open(update.apkUrl) ?: return@withContext null
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // A missing or non-positive Content-Length becomes 0, so onProgress gets a total of 0
            // when the size is unknown.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            onProgress?.invoke(0L, total)
            var downloaded = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream. A return of 0 just loops again.
                        if (n < 0) break
                        output.write(buf, 0, n)
                        downloaded += n
                        // Called on the IO thread once per chunk of up to DOWNLOAD_BUFFER_BYTES.
                        onProgress?.invoke(downloaded, total)
                    }
                }
            }
            // An empty file, or one that fails the package and signer check, is deleted, so only
            // matching APKs stay in the cache.
            if (out.length() > 0 && matchesInstalledApp(out)) {
                out
            } else {
                out.delete()
                null
            }
        } catch (_: Exception) {
            // Deletes the partial file on any exception, such as a read timeout partway through.
            out.delete()
            null
        } finally {
            conn.disconnect()
        }
    }

    /** True when the APK is this package and is signed with the installed app's certificates. */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(apk: File): Boolean {
        val pm = context.packageManager
        return try {
            // From API 28 the check uses the signing certificates API. Older versions compare the
            // legacy signature arrays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                // Every signer of the archive must also be a certificate of the installed package.
                // An archive with no signers fails.
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(
                        context.packageName,
                        it.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509,
                    )
                }
            } else {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigs = archive.signatures?.toSet() ?: return false
                val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.toSet() ?: return false
                // Before API 28 the two signature sets must be equal, not merely overlap.
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (_: Exception) {
            // Any exception counts as a mismatch, which makes download delete the file.
            false
        }
    }

    /** Opens the system package installer for the downloaded APK. */
    fun install(apk: File) {
        // getUriForFile throws unless the "updates" cache directory is covered by the paths of the
        // FileProvider declared under this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI, since it cannot open the app's cache
            // directory directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Shows a tap-to-update notification. */
    fun notifyAvailable(update: AvailableUpdate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creates the channel only once. Later calls find it and reuse it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.updates_channel),
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply { setShowBadge(true) },
                )
            }
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent.
        // FLAG_IMMUTABLE keeps the target intent from being altered by whoever fires it.
        val tap = PendingIntent.getActivity(
            context,
            0,
            Intent(context, PumpDashboardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.updates_available_title))
            .setContentText(context.getString(R.string.updates_available_body, update.version))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed NOTIF_ID makes a later notification replace the earlier one instead of
        // stacking.
        nm.notify(NOTIF_ID, notification)
    }

    /**
     * openConnection does not connect yet, so network errors surface later at responseCode inside
     * the callers' try blocks. A malformed or non-HTTP URL fails here and returns null.
     */
    private fun open(rawUrl: String): HttpURLConnection? = try {
        (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "ElbeNexCGM/${BuildConfig.VERSION_NAME}")
        }
    } catch (_: Exception) {
        null
    }

    private fun openWeb(rawUrl: String): HttpURLConnection? = try {
        (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            // Left off so resolveLatestTag can read every Location header itself.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "text/html")
            setRequestProperty("User-Agent", "ElbeNexCGM/${BuildConfig.VERSION_NAME}")
        }
    } catch (_: Exception) {
        null
    }

    private fun openRaw(rawUrl: String): HttpURLConnection? = try {
        (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/atom+xml, application/xml, text/xml")
            setRequestProperty("User-Agent", "ElbeNexCGM/${BuildConfig.VERSION_NAME}")
        }
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val MANIFEST = "https://downloads.example/pobierz/latest.json"
        const val REPO_OWNER = "example-owner"
        const val REPO_NAME = "example-app"
        const val APK_ASSET = "app-debug.apk"
        const val RELEASES_API =
            "https://api.github.com/repos/$REPO_OWNER/$REPO_NAME/releases/latest"
        const val RELEASES_LATEST =
            "https://github.com/$REPO_OWNER/$REPO_NAME/releases/latest"
        const val RELEASES_ATOM =
            "https://github.com/$REPO_OWNER/$REPO_NAME/releases.atom"
        /**
         * Caps the number of hops resolveLatestTag makes.
         */
        const val MAX_REDIRECTS = 5
        const val NOTIF_ID = 2001
        const val CHANNEL_ID = "app_updates"
        const val DOWNLOAD_BUFFER_BYTES = 8 * 1024
    }
}
