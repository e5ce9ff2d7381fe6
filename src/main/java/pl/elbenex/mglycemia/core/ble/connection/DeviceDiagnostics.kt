/*
 * Produces a diagnostic report as a list of one-line key=value strings about the phone and its
 * Bluetooth stack. report joins the static lines with the live lines. The static lines come from
 * Build, system properties and the default locale; they are built on the first call and then
 * reused. The live lines are sampled again from system services on every call. Each live line
 * comes from its own helper, and most helpers turn a missing service or a failed read into a
 * placeholder such as unavailable, unreadable or no-permission instead of failing the whole
 * report.
 */
package pl.elbenex.mglycemia.core.ble.connection

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import pl.elbenex.mglycemia.BuildConfig

/**
 * Snapshot of the phone + Bluetooth environment. The static part is computed once and cached; the
 * live part is sampled again on each call.
 *
 * The local BT address is captured only as a truncated SHA-256 hash so the same adapter can be
 * correlated across reports without exporting the MAC.
 */
object DeviceDiagnostics {
    /**
     * Guards cachedStatic so that concurrent first callers build the static list only once and all
     * receive the same instance.
     */
    private val staticLock = Any()
    /**
     * Null until the first staticFacts call and never cleared afterwards, so the static lines keep
     * the values read at that moment, including locale and timezone.
     */
    private var cachedStatic: List<String>? = null

    /** Static environment sections (app, device, Android, build, runtime, locale) — built once, cached. */
    fun staticFacts(): List<String> = synchronized(staticLock) {
        // A cache hit returns the stored list; a miss builds the list and stores it while still
        // holding the lock.
        cachedStatic ?: buildStatic().also { cachedStatic = it }
    }

    /** Frequently-changing signals: fresh each call. */
    fun liveFacts(context: Context): List<String> = listOf(
        bluetoothLine(context),
        profileLine(context),
        crossDeviceLine(context),
        hciSnoopLine(context),
        permissionsLine(context),
        powerLine(context),
        phoneLine(context),
        memoryLine(context),
        clockLine(),
    )

    /** Full report = static (cached) + live. */
    fun report(context: Context): List<String> =
        staticFacts() + liveFacts(context.applicationContext)

    /**
     * The order of this list is the order in which the static sections appear in the report;
     * socLabel is the only helper it consults.
     */
    private fun buildStatic(): List<String> = listOf(
        "app version=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        // Device identity.
        "device manufacturer=${Build.MANUFACTURER} brand=${Build.BRAND} model=${Build.MODEL} " +
            "device=${Build.DEVICE} product=${Build.PRODUCT} board=${Build.BOARD} hardware=${Build.HARDWARE}",
        "device soc=${socLabel()} abis=${Build.SUPPORTED_ABIS.joinToString(",")} " +
            "abi64=${Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()} abi32=${Build.SUPPORTED_32_BIT_ABIS.isNotEmpty()}",
        // Android / OEM build baseline.
        "android release=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} " +
            "codename=${Build.VERSION.CODENAME} incremental=${Build.VERSION.INCREMENTAL} " +
            "securityPatch=${Build.VERSION.SECURITY_PATCH}",
        "build id=${Build.ID} type=${Build.TYPE} tags=${Build.TAGS} display=${Build.DISPLAY}",
        "build fingerprint=${Build.FINGERPRINT}",
        // Runtime.
        "runtime kernel=${System.getProperty("os.version") ?: "?"} " +
            "vm=${System.getProperty("java.vm.version") ?: "?"}",
        "locale=${Locale.getDefault().toLanguageTag()} timezone=${TimeZone.getDefault().id}",
    )

    /**
     * The cross-device package is fixed, so it is inspected by exact name rather than by enumerating
     * installed packages.
     */
    private fun crossDeviceLine(context: Context): String = try {
        // Flags 0 requests only basic package info; an absent package throws
        // NameNotFoundException, which is reported as installed=false.
        val info = context.packageManager.getPackageInfo(CROSS_DEVICE_PACKAGE, 0)
        // applicationInfo may be null, and the null-safe comparison turns that case into
        // enabled=false instead of an exception.
        val enabled = info.applicationInfo?.enabled == true
        "cross-device services=$CROSS_DEVICE_PACKAGE installed=true enabled=$enabled " +
            "version=${info.versionName ?: "?"}"
    } catch (_: PackageManager.NameNotFoundException) {
        "cross-device services=$CROSS_DEVICE_PACKAGE installed=false"
    } catch (_: Throwable) {
        "cross-device services=$CROSS_DEVICE_PACKAGE state=unreadable"
    }

    /**
     * The Bluetooth HCI snoop log is a system Developer Option the app cannot enable. Report its
     * current state so an export is explicit about whether a capture would exist. A failed read
     * reports "unreadable".
     */
    private fun hciSnoopLine(context: Context): String = try {
        // An unset setting reads as the default 0 and is reported as disabled; any nonzero value
        // counts as enabled.
        val enabled = Settings.Global.getInt(context.contentResolver, "bluetooth_hci_log", 0) != 0
        "hci snoop=${if (enabled) "enabled" else "disabled"} (system setting, app cannot toggle)"
    } catch (_: Throwable) {
        "hci snoop=unreadable"
    }

    /**
     * From API 31 the SoC vendor and model are joined with a space. If both are empty, the joined
     * text trims to nothing and Build.HARDWARE is used instead, as on older releases.
     */
    private fun socLabel(): String = if (Build.VERSION.SDK_INT >= 31)
        "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}".trim().ifEmpty { Build.HARDWARE }
    else
        Build.HARDWARE

    /**
     * Counts of devices currently connected on the GATT server, GATT client and A2DP profiles of
     * this phone.
     */
    @SuppressLint("MissingPermission")
    private fun profileLine(context: Context): String {
        // A missing Bluetooth service yields a single placeholder line instead of three counts.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return "bluetooth profiles=unavailable"
        // Each profile is counted independently, so one failing query leaves the other two counts
        // intact. SecurityException is caught first because it is a RuntimeException; with the
        // order swapped, a permission refusal would be reported as unsupported. The manager
        // answers only the GATT profiles; A2DP devices are counted among the audio outputs.
        fun count(profile: Int): String = try {
            if (profile == BluetoothProfile.A2DP) {
                context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .count { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }.toString()
            } else manager.getConnectedDevices(profile).size.toString()
        } catch (_: SecurityException) {
            "no-permission"
        } catch (_: RuntimeException) {
            "unsupported"
        }
        // Example output: gattServer=1 gattClient=no-permission a2dp=0 when only the GATT client
        // query is refused.
        return "bluetooth profiles gattServer=${count(BluetoothProfile.GATT_SERVER)} " +
            "gattClient=${count(BluetoothProfile.GATT)} a2dp=${count(BluetoothProfile.A2DP)}"
    }

    @SuppressLint("MissingPermission")
    private fun bluetoothLine(context: Context): String {
        // A missing BluetoothManager and a null adapter both collapse to adapter=unavailable.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return "bluetooth adapter=unavailable"
        // Only SecurityException is caught. A refusal on any getter replaces the whole line with
        // permission-denied and discards the fields already appended.
        return try {
            val sb = StringBuilder()
            sb.append("bluetooth name=${adapter.name ?: "?"} enabled=${adapter.isEnabled} ")
            sb.append("state=${adapterStateLabel(adapter.state)} ")
            sb.append("multiAdv=${adapter.isMultipleAdvertisementSupported} ")
            sb.append("advertiser=${adapter.bluetoothLeAdvertiser != null} ")
            sb.append("offloadFilter=${adapter.isOffloadedFilteringSupported} ")
            sb.append("offloadBatch=${adapter.isOffloadedScanBatchingSupported} ")
            // The PHY and extended or periodic advertising getters exist only from API 26, so
            // older releases omit those four fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sb.append("le2m=${adapter.isLe2MPhySupported} ")
                sb.append("leCoded=${adapter.isLeCodedPhySupported} ")
                sb.append("extAdv=${adapter.isLeExtendedAdvertisingSupported} ")
                sb.append("periodicAdv=${adapter.isLePeriodicAdvertisingSupported} ")
            }
            // Appended last and without a trailing space, so the line ends without padding.
            sb.append("localHash=${localAddressHash(adapter)}")
            sb.toString()
        } catch (_: SecurityException) {
            "bluetooth adapter=permission-denied"
        }
    }

    /**
     * Truncated SHA-256 of the local adapter address, or "unavailable". Correlates the same phone
     * across reports without exporting a MAC that could be used to track the device.
     */
    @SuppressLint("MissingPermission")
    private fun localAddressHash(adapter: BluetoothAdapter): String {
        // A SecurityException here is folded into null, so it reaches the same unavailable result
        // as a hidden address.
        val address = try {
            // 02:00:00:00:00:00 is the placeholder returned when the real address is hidden.
            adapter.address
        } catch (_: SecurityException) {
            null
        }
        if (address.isNullOrBlank() || address == "02:00:00:00:00:00") return "unavailable"
        return try {
            // The address text is hashed as its UTF-8 bytes, the default charset of toByteArray.
            val digest = MessageDigest.getInstance("SHA-256").digest(address.toByteArray())
            // Keeps the first 4 of the 32 digest bytes and prints each as two lowercase hex
            // digits, giving 8 characters. Negative bytes print as their unsigned value, so -1
            // becomes ff.
            digest.take(4).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            "unavailable"
        }
    }

    /**
     * Unrecognized states keep the raw integer, for example unknown(5), so unexpected values stay
     * visible in the report.
     */
    private fun adapterStateLabel(state: Int): String = when (state) {
        BluetoothAdapter.STATE_ON -> "on"
        BluetoothAdapter.STATE_OFF -> "off"
        BluetoothAdapter.STATE_TURNING_ON -> "turning-on"
        BluetoothAdapter.STATE_TURNING_OFF -> "turning-off"
        else -> "unknown($state)"
    }

    /**
     * Returns yes or no instead of a boolean so the result can be appended directly to the
     * permissions line.
     */
    private fun permissionGranted(context: Context, permission: String): String =
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "yes" else "no"

    /**
     * On API 33+ with everything granted, this produces permissions
     * ble=yes/adv=yes/scan=yes/notif=yes; below API 31 the three Bluetooth checks are replaced by
     * pre-S.
     */
    private fun permissionsLine(context: Context): String = buildString {
        append("permissions ble=")
        // The runtime connect, advertise and scan permissions exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            append(permissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT))
            append("/adv=").append(permissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE))
            append("/scan=").append(permissionGranted(context, Manifest.permission.BLUETOOTH_SCAN))
        } else {
            append("pre-S")
        }
        // The notification check is added only from API 33, regardless of which Bluetooth branch
        // ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            append("/notif=").append(permissionGranted(context, Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    /**
     * True when the app is being battery-optimized (the exemption is absent). Returns null when the
     * state cannot be read.
     */
    fun batteryOptimized(context: Context): Boolean? {
        // Null covers both a missing PowerManager and a RuntimeException thrown by the query.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return try {
            // Negated because the platform reports whether the app is exempt, while this method
            // reports whether it is optimized.
            !pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun powerLine(context: Context): String {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return "power=unavailable"
        // A known result is negated back to the exemption flag, so batteryOptimized true prints
        // false; an unreadable state (null) also prints false.
        return "power ignoringBatteryOptimizations=${batteryOptimized(context)?.not() ?: false} " +
            "deviceIdle=${pm.isDeviceIdleMode} powerSave=${pm.isPowerSaveMode}"
    }

    /**
     * Coarse, non-identifying phone state: screen, keyguard, battery, ringer, do-not-disturb,
     * standby bucket and uptime. No notification text or contact metadata is exported.
     */
    private fun phoneLine(context: Context): String = buildString {
        // Every field after phone is optional and is appended only when its service is available,
        // so the line can shrink to phone plus uptime.
        append("phone")
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null) append(" screen=${if (pm.isInteractive) "on" else "off"}")
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (km != null) append(" keyguard=${if (km.isKeyguardLocked) "locked" else "unlocked"}")
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (bm != null) {
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // A capacity outside 0..100 is treated as unreadable and the battery field is omitted;
            // charging is still appended.
            if (pct in 0..100) append(" battery=${pct}%")
            append(" charging=${bm.isCharging}")
        }
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) append(" ringer=${ringerLabel(am.ringerMode)}")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (nm != null) append(" dnd=${dndLabel(nm.currentInterruptionFilter)}")
        // App standby buckets exist only from API 28, so earlier releases never get a standby
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)?.let {
                append(" standby=${standbyLabel(it.appStandbyBucket)}")
            }
        }
        // Integer division of milliseconds since boot, for example 5,400,000 ms gives
        // uptimeMin=90.
        append(" uptimeMin=${SystemClock.elapsedRealtime() / 60_000}")
    }

    private fun ringerLabel(mode: Int): String = when (mode) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        AudioManager.RINGER_MODE_NORMAL -> "normal"
        else -> "unknown($mode)"
    }

    /**
     * INTERRUPTION_FILTER_ALL lets every notification through, so do-not-disturb is labelled off
     * in that case.
     */
    private fun dndLabel(filter: Int): String = when (filter) {
        NotificationManager.INTERRUPTION_FILTER_ALL -> "off"
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
        else -> "unknown($filter)"
    }

    /**
     * An unlisted bucket prints as its bare number, unlike the other label helpers, which wrap
     * unknown values in unknown().
     */
    private fun standbyLabel(bucket: Int): String = when (bucket) {
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working"
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
        UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
        UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
        else -> bucket.toString()
    }

    /**
     * Heap budget and live memory pressure. `lowMemory` flags the system already reporting pressure
     * at export time.
     */
    private fun memoryLine(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return "memory=unavailable"
        // getMemoryInfo fills the freshly created MemoryInfo in place, and also hands back that
        // same object.
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // memoryClass and largeMemoryClass are per-app heap limits already in megabytes; totalMem
        // and availMem are device RAM in bytes.
        val heapMb = am.memoryClass
        val largeHeapMb = am.largeMemoryClass
        // Converts bytes to whole mebibytes by truncating division, for example 8,000,000,000
        // bytes gives 7629.
        val totalMb = info.totalMem / (1024 * 1024)
        val availMb = info.availMem / (1024 * 1024)
        return "memory classMb=$heapMb largeClassMb=$largeHeapMb totalRamMb=$totalMb availRamMb=$availMb lowRam=${info.lowMemory}"
    }

    /**
     * Wall + monotonic clock and the default zone, so a wall-clock↔zone check can be done from a
     * report alone.
     */
    private fun clockLine(): String {
        // The wall clock and the monotonic clock are read back to back, so the pair can map
        // elapsedRealtime values from other logs onto wall time.
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val zone = TimeZone.getDefault()
        // A failed conversion or format leaves local=? while the raw millisecond values still
        // print.
        val local = try {
            Instant.ofEpochMilli(wall).atZone(zone.toZoneId())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
        } catch (_: RuntimeException) {
            "?"
        }
        // getOffset includes any daylight-saving shift at that instant, so an offset of 7,200,000
        // ms prints offsetMin=120.
        return "clock local=$local zone=${zone.id} wallMs=$wall elapsedMs=$elapsed offsetMin=${zone.getOffset(wall) / 60000}"
    }

    /**
     * Exact package name looked up by crossDeviceLine; every variant of the cross-device line
     * repeats it.
     */
    private const val CROSS_DEVICE_PACKAGE = "com.google.ambient.streaming"
}
