/*
 * Shows a full-screen night view of the latest glucose reading from a PumpUiState: zone label,
 * large value, trend arrow, unit, reading age, positive insulin on board and an auto-off
 * countdown. Two effects run alongside the layout. One holds the window's keep-screen-on flag
 * while the overlay is in composition. The other counts down from BedsideMode.AUTO_OFF_MS and calls
 * onDismiss at zero. A third coroutine refreshes the current time every 15 seconds, so the reading
 * age and staleness are recomputed even without new pump data. The overlay never hides itself; it
 * only calls onDismiss, from a tap or from the timer.
 */
package pl.elbenex.mglycemia.ui.components

import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.delay
import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLow

/**
 * Nocny "bedside mode": pełnoekranowa, duża glikemia widoczna z daleka, ekran trzymany włączony,
 * automatyczne wyłączenie po 30 s i zamknięcie dotknięciem.
 */

/** Holds AUTO_OFF_MS, a constant of 30,000 milliseconds, thirty seconds. */
object BedsideMode {
    const val AUTO_OFF_MS = 30_000L
}

/**
 * Nakładka bedside mode: glikemia, strzałka trendu, jednostka, czas odczytu i IOB na czarnym tle.
 * Kolory stref re-use'ują glucose*-role z motywu.
 */
@Composable
fun BedsideModeOverlay(state: PumpUiState, onDismiss: () -> Unit) {
    // Trzymaj ekran włączony, dopóki nakładka jest aktywna.
    val activity = LocalActivity.current
    // Keyed on activity, so if the host activity changes, the flag is cleared on the old window
    // before it is set on the new one; with no activity there is nothing to flag and disposal does
    // nothing.
    DisposableEffect(activity) {
        if (activity == null) {
            return@DisposableEffect onDispose {}
        }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Automatyczne wyłączenie po 30 s liczone zegarem monotonicznym (elapsedRealtime);
    // odliczanie co sekundę, dismiss gdy dojdzie do zera.
    val secondsLeft = remember { mutableIntStateOf((BedsideMode.AUTO_OFF_MS / 1000L).toInt()) }
    // Keyed on Unit, so the countdown starts once when the overlay enters composition and new
    // state does not restart it; leaving composition cancels the loop at its delay, so onDismiss
    // is not called afterwards.
    LaunchedEffect(Unit) {
        val startMs = SystemClock.elapsedRealtime()
        while (true) {
            // Remaining time is measured from the start on the elapsed-realtime clock rather than
            // by counting loop passes, so delays that wake late do not stretch the 30 s.
            val remainingMs = BedsideMode.AUTO_OFF_MS - (SystemClock.elapsedRealtime() - startMs)
            // Integer division truncates, so after 12.4 s remainingMs is 17600 and the label shows
            // 17; once remainingMs turns negative it is clamped to 0.
            secondsLeft.intValue = (remainingMs / 1000L).coerceIn(0L, BedsideMode.AUTO_OFF_MS / 1000L).toInt()
            if (remainingMs <= 0L) {
                onDismiss()
                break
            }
            delay(1000L)
        }
    }

    val mg = state.glucoseMgDl
    val unit = state.unit
    // Refreshing only every 15 s means the minute count below can lag real time by up to that
    // much; the loop is cancelled with the composition.
    val now by produceState(initialValue = Instant.now()) {
        while (true) {
            delay(15_000)
            value = Instant.now()
        }
    }
    // Whole minutes between the reading and now, e.g. 7 for a reading 7 min 50 s old; a timestamp
    // ahead of now gives 0 instead of a negative age, and a missing timestamp leaves this null.
    val minutesAgo = state.glucoseAt?.let { Duration.between(it, now).toMinutes().coerceAtLeast(0) }
    val stale = isStale(minutesAgo)

    // Kolor wg progów glikemii; szary, gdy odczyt nieaktualny lub brak.
    val glucoseColor = when {
        // Staleness and a missing value are checked first, so an old reading is never coloured by
        // its zone. The bounds work on mg/dL whatever the display unit: 53 is very low, 54–69 low,
        // 70–180 in range, 181–250 high, and above 250 very high.
        stale || mg == null -> Color(0xFF9CA3AF)
        mg < 54 -> GlucoseVeryLow
        mg < 70 -> GlucoseLow
        mg <= 180 -> GlucoseInRange
        mg <= 250 -> GlucoseHigh
        else -> GlucoseVeryHigh
    }
    val textColor = Color.White
    val mutedColor = Color(0xFFD1D5DB)

    // The clickable covers the whole black box, so a tap anywhere dismisses; maxWidth from these
    // constraints picks the glucose font size.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { onDismiss() },
    ) {
        // Ogromna glikemia — 110 sp na wąskich ekranach (< 420 dp), w przeciwnym razie 170 sp.
        val glucoseSize = (170.sp).let { if (maxWidth < 420.dp) 110.sp else it }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Etykieta strefy glikemii.
            val zoneLabel = stringResource(zoneLabelRes(mg, state.sensorMessage))
            Text(
                zoneLabel,
                color = glucoseColor,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(20.dp))
            // Ogromna glikemia + strzałka trendu i jednostka.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Center,
            ) {
                // A missing value shows "--"; otherwise the mg/dL value is formatted for the
                // chosen unit and kept to one line.
                Text(
                    text = mg?.let { formatGlucose(it, unit) } ?: "--",
                    color = textColor,
                    style = MaterialTheme.typography.displayLarge,
                    fontSize = glucoseSize,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-4).sp,
                    maxLines = 1,
                )
                Spacer(Modifier.width(14.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = bedsideTrendGlyph(state.trend),
                        color = glucoseColor,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        text = bedsideUnitLabel(unit),
                        color = mutedColor,
                        fontSize = 22.sp,
                    )
                }
            }
            Spacer(Modifier.height(28.dp))
            // Czas odczytu + IOB (tylko gdy dodatnie).
            Text(
                text = readingTimeText(state.glucoseAt, minutesAgo),
                color = mutedColor,
                fontSize = 22.sp,
            )
            val iob = state.iob
            // The abs check is false for NaN and for infinity, so only a finite positive value is
            // shown; zero or negative IOB hides both this line and its spacer.
            if (iob != null && abs(iob) <= Float.MAX_VALUE && iob > 0f) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.widget_iob, iob.toDouble()),
                    color = mutedColor,
                    fontSize = 20.sp,
                )
            }
            Spacer(Modifier.height(36.dp))
            // Odliczanie auto-off + podpowiedź o zamknięciu dotknięciem ekranu.
            val autoOffColor = Color(0xFF9CA3AF)
            // Reading secondsLeft here makes each countdown tick recompose this text.
            Text(
                text = stringResource(R.string.bedside_auto_off, secondsLeft.intValue),
                color = autoOffColor,
                fontSize = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.bedside_tap_exit),
                color = Color(0xFF6B7280),
                fontSize = 16.sp,
            )
        }
    }
}

/** Strzałka trendu; pusta dla nieznanego trendu. */
private fun bedsideTrendGlyph(trend: CgmTrend?): String =
    when (trend) {
        // A null trend and any trend not listed fall to the empty string, so only the unit label
        // is visible in this column.
        CgmTrend.DOUBLE_UP -> "↑↑"
        CgmTrend.SINGLE_UP -> "↑"
        CgmTrend.FORTY_FIVE_UP -> "↗"
        CgmTrend.FLAT -> "→"
        CgmTrend.FORTY_FIVE_DOWN -> "↘"
        CgmTrend.SINGLE_DOWN -> "↓"
        CgmTrend.DOUBLE_DOWN -> "↓↓"
        else -> ""
    }

/** Etykieta aktywnej jednostki glikemii. */
private fun bedsideUnitLabel(unit: GlucoseUnit): String =
    when (unit) {
        // Every unit other than MMOL is labelled mg/dL.
        GlucoseUnit.MMOL -> "mmol/L"
        else -> "mg/dL"
    }
