/*
 * Renders the main glucose card from one PumpUiState snapshot: a zone pill, the large value with a
 * trend badge and unit, a trend sentence, a row of reading details, and optional banners for
 * sensor warm-up, offline patient data, compression lows and remote device status.
 * HeroGlucoseSection derives every flag and color once per recomposition and passes them down, so
 * the pill, value and details always agree. The public helpers zoneLabelRes, isStale and
 * readingTimeText hold the thresholds that the card's color and text rules must match: 54, 70, 180
 * and 250 mg/dL, and 15 minutes for staleness.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.PumpController
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.core.domain.model.SensorSession.WARMUP_MINUTES
import pl.elbenex.mglycemia.formatDataAge
import pl.elbenex.mglycemia.ui.theme.RenderProfile
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLow
import pl.elbenex.mglycemia.ui.theme.GlucoseHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.GlucoseLowText
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLowText

/**
 * Main glucose card: zone label, current value, trend and reading details.
 * [onTap] is triggered by a long press on the card; when it is null the bedside hint is hidden.
 */
@Composable
fun HeroGlucoseSection(
    state: PumpUiState,
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null,
) {
    val mgdl = state.glucoseMgDl
    val unit = state.unit
    val locale = appLocale()

    // Ticks a local clock every 15 seconds so the reading age and stale state advance even when no
    // new PumpUiState arrives. The loop runs until the composable leaves composition, which
    // cancels produceState's coroutine.
    val now by produceState(Instant.now()) {
        while (true) {
            kotlinx.coroutines.delay(15_000L)
            value = Instant.now()
        }
    }
    // A reading time ahead of the local clock would give a negative duration, so it is clamped to
    // 0 and counts as fresh. A missing glucoseAt gives null, which isStale treats as not stale.
    val minutesAgo = state.glucoseAt?.let {
        java.time.Duration.between(it, now).toMinutes().coerceAtLeast(0)
    }
    // Worked example: 15 minutes is still fresh and 16 minutes is stale. This flag takes priority
    // over every zone color and over the zone label below.
    val isStale = isStale(minutesAgo)

    val sgError = state.sensorMessage
    // Either the sensor's limit message or a raw value at the display limit triggers the
    // out-of-range state. For example, 50 counts as very low, while 51 to 53 fall through to the
    // numeric branch and are shown as numbers in the very-low color.
    val isVeryLow = sgError == SensorMessageState.SG_BELOW_LOWER_LIMIT ||
        (mgdl != null && mgdl <= 50)
    val isVeryHigh = sgError == SensorMessageState.SG_ABOVE_UPPER_LIMIT ||
        (mgdl != null && mgdl >= 400)
    val isOutOfRange = isVeryLow || isVeryHigh

    // In lite render mode, color changes jump at once instead of tweening over 320 ms. The same
    // spec drives both animated colors.
    val colorAnimSpec: AnimationSpec<Color> = if (RenderProfile.lite) {
        androidx.compose.animation.core.snap()
    } else {
        androidx.compose.animation.core.tween(320)
    }
    // Branch order matters: stale comes first, so an old urgent value turns grey instead of red,
    // and the sensor limit flags come before the null check, so a limit message with no number
    // still gets a zone color. For example, 65 gives GlucoseLow and 181 gives GlucoseHigh.
    val rawColor: Color = when {
        isStale -> MaterialTheme.colorScheme.outline
        isVeryLow -> GlucoseVeryLow
        isVeryHigh -> GlucoseVeryHigh
        mgdl == null -> MaterialTheme.colorScheme.outline
        mgdl < 54 -> GlucoseVeryLow
        mgdl < 70 -> GlucoseLow
        mgdl <= 180 -> GlucoseInRange
        mgdl <= 250 -> GlucoseHigh
        else -> GlucoseVeryHigh
    }
    // The color is animated because it feeds the glow, the pill, the dot and the trend badge, so a
    // change of zone fades across all of them together.
    val color by androidx.compose.animation.animateColorAsState(
        targetValue = rawColor,
        animationSpec = colorAnimSpec,
        label = "glucoseColor",
    )
    // This mirrors the rawColor branches one for one, using the text variants of each zone color.
    // Any threshold changed in one of the two must also change in the other and in zoneLabelRes.
    val rawTextColor: Color = when {
        isStale -> MaterialTheme.colorScheme.onSurfaceVariant
        isVeryLow -> GlucoseVeryLowText
        isVeryHigh -> GlucoseVeryHighText
        mgdl == null -> MaterialTheme.colorScheme.onSurfaceVariant
        mgdl < 54 -> GlucoseVeryLowText
        mgdl < 70 -> GlucoseLowText
        mgdl <= 180 -> GlucoseInRangeText
        mgdl <= 250 -> GlucoseHighText
        else -> GlucoseVeryHighText
    }
    val textColor by androidx.compose.animation.animateColorAsState(
        targetValue = rawTextColor,
        animationSpec = colorAnimSpec,
        label = "glucoseTextColor",
    )

    // At the limits, fixed strings replace the number: 50 / 18.0182 ≈ 2.78, which rounds to 2.8,
    // and 400 / 18.0182 ≈ 22.2. This keeps the shown limit in the same place in both units. A null
    // value without a limit flag shows "--".
    val valueText: String = when {
        isVeryLow -> if (unit == GlucoseUnit.MMOL) "< 2.8" else "< 50"
        isVeryHigh -> if (unit == GlucoseUnit.MMOL) "> 22.2" else "> 400"
        mgdl == null -> "--"
        else -> formatGlucose(mgdl, unit)
    }

    val shape = RoundedCornerShape(28.dp)
    // Below 300 dp of available width, the card shrinks its value font from 72 to 56 sp and its
    // padding from 24 to 18 dp, so the value, badge and unit still fit on one row.
    androidx.compose.foundation.layout.BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val compact = maxWidth < 300.dp
        val fontSize = if (compact) 56.sp else 72.sp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .drawBehind {
                    // Soft radial glow in the top-right corner, tinted with the zone color.
                    if (RenderProfile.lite) return@drawBehind
                    // The glow is centered at 92% of the width on the top edge, with a radius of
                    // 0.95 of the larger side, so it fades out across most of the card. The clip
                    // applied earlier keeps it inside the rounded corners.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(color.copy(alpha = 0.20f), Color.Transparent),
                            center = Offset(size.width * 0.92f, 0f),
                            radius = size.maxDimension * 0.95f,
                        ),
                        radius = size.maxDimension * 0.95f,
                        center = Offset(size.width * 0.92f, 0f),
                    )
                }
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                    shape = shape,
                )
                .pointerInput(onTap) {
                    // Only a long press is handled, and a plain tap does nothing. When onTap is
                    // null, the long press is still detected but has no effect. A changed onTap
                    // restarts the detector, so the long press runs the current action.
                    detectTapGestures(onLongPress = { onTap?.invoke() })
                }
                .padding(if (compact) 18.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The warm-up banner is suppressed when the value is at a sensor limit, so an urgent
            // low or high is never pushed down by a status banner.
            if (!isOutOfRange && (state.sensorUpdating ||
                state.sensorPhase == pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING ||
                state.sensorPhase == pl.elbenex.mglycemia.core.domain.model.SensorPhase.UPDATING)) {
                SensorWarmupBanner(state)
                Spacer(Modifier.height(16.dp))
            }

            // This shows only for the family companion role, and only when the patient data is
            // STALE or OFFLINE. Any other freshness status hides it.
            if (state.appRole == PumpController.AppRole.FAMILY_COMPANION &&
                (state.patientFreshness == pl.elbenex.mglycemia.core.family.OfflinePolicy.Status.STALE ||
                 state.patientFreshness == pl.elbenex.mglycemia.core.family.OfflinePolicy.Status.OFFLINE)) {
                PatientOfflineBanner(state)
                Spacer(Modifier.height(16.dp))
            }

            // The zone pill: a tinted capsule with a solid dot, both driven by the animated zone
            // color.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.15f))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color),
                )
                Spacer(Modifier.width(8.dp))
                // A stale reading shows a "no new data" label instead of its zone, in step with
                // the grey color chosen above.
                Text(
                    text = stringResource(
                        if (isStale) R.string.zone_no_new_data
                        else zoneLabelRes(mgdl, sgError)
                    ),
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.height(if (compact) 10.dp else 14.dp))

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When stale, the number stays visible but is dimmed to 60% alpha, so old values
                // do not read as current.
                Text(
                    text = valueText,
                    style = MaterialTheme.typography.displayLarge.copy(
                        color = if (!isStale)
                            MaterialTheme.colorScheme.onSurface
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        fontSize = fontSize,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-2).sp,
                    ),
                    maxLines = 1,
                )
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The badge takes the animated zone color, not the text color, so it matches
                    // the pill dot.
                    TrendArrowBadge(state.trend, color)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = unitLabel(unit),
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(6.dp))

            // The trend sentence uses the zone text color only for a known, non-flat trend. Null,
            // FLAT and unknown trends stay neutral.
            Text(
                text = stringResource(trendRes(state.trend)),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = if (state.trend != null && state.trend != CgmTrend.FLAT)
                        textColor
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Spacer(Modifier.height(10.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The reading time entry turns the low-zone colors when stale, reusing the same
                // 15-minute rule as the zone pill.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Schedule,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = if (isStale(minutesAgo)) GlucoseLow
                               else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = readingTimeText(state.glucoseAt, minutesAgo),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = if (isStale(minutesAgo)) GlucoseLowText
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    )
                }

                // The delta entry is omitted entirely when lastDeltaMgDl is null.
                state.lastDeltaMgDl?.let { delta ->
                    val formatted = if (unit == GlucoseUnit.MMOL) {
                        // The mmol/L value is converted from mg/dL with an explicit sign. For
                        // example, a delta of 9 gives 9 / 18.0182 ≈ 0.50, shown as "+0.5".
                        String.format(locale, "%+.1f", delta / MGDL_PER_MMOL)
                    } else {
                        // In mg/dL, only positive values get a "+", since negative values already
                        // carry their "-". A delta of 0 shows as "0".
                        if (delta > 0) "+$delta" else "$delta"
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "$formatted ${unitLabel(unit)}",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
                // The rate of change is converted the same way as the delta. For example, 2 mg/dL
                // per minute in mmol/L gives 2 / 18.0182 ≈ 0.111, shown as "(+0.11/min)".
                state.rocMgDlPerMin?.let { roc ->
                    val display = if (unit == GlucoseUnit.MMOL) roc / MGDL_PER_MMOL else roc
                    Text(
                        text = String.format(locale, "(%+.2f/min)", display),
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        ),
                    )
                }
            }

            // This notice is independent of the zone rules: it appears whenever the state flags a
            // possible compression low, even when the value itself is in range.
            if (state.potentialCompressionLow) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x33F59E0B))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "⚠️ ${stringResource(R.string.compression_low_notice)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color(0xFFFBBF24),
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }

            val childBattery = state.remoteChildPhoneBattery
            val pumpConnected = state.remotePumpConnected
            // The remote status row appears if either value is known. Each item inside it is then
            // shown only when its own value is non-null.
            if (childBattery != null || pumpConnected != null) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x2238BDF8))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (childBattery != null) {
                        Text(
                            text = "📱 ${stringResource(R.string.remote_child_battery, childBattery)}",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Color(0xFF38BDF8),
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                    if (pumpConnected != null) {
                        // A known pump status is shown in both cases, connected or disconnected,
                        // each with its own color. Only a null status hides the item.
                        val label = if (pumpConnected)
                            "📟 ${stringResource(R.string.remote_pump_connected)}"
                        else
                            "📟 ${stringResource(R.string.remote_pump_disconnected)}"
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (pumpConnected) Color(0xFF34D399) else Color(0xFFF87171),
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }

            // The hint appears only when a long-press action exists, so it never advertises a
            // gesture that does nothing.
            if (onTap != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.bedside_hint),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}

/**
 * Draws the trend arrow in a 36 dp tinted circle. It needs only the trend and a color, so it can
 * be reused with any zone color.
 */
@Composable
private fun TrendArrowBadge(trend: CgmTrend?, color: Color) {
    // All three rising trends share one up arrow, and all three falling trends share one down
    // arrow; only the sentence from trendRes tells their speeds apart. FLAT, null and any other
    // value use the forward arrow, which is auto-mirrored for right-to-left layouts.
    val icon = when (trend) {
        CgmTrend.DOUBLE_UP, CgmTrend.SINGLE_UP, CgmTrend.FORTY_FIVE_UP -> Icons.Filled.ArrowUpward
        CgmTrend.DOUBLE_DOWN, CgmTrend.SINGLE_DOWN, CgmTrend.FORTY_FIVE_DOWN -> Icons.Filled.ArrowDownward
        else -> Icons.AutoMirrored.Filled.ArrowForward
    }
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
    }
}

/**
 * Chooses the zone label string. Sensor limit messages win over the number, a null number gives
 * the waiting label, and the numeric thresholds match the card's color rules. For example, 54 is
 * low, not urgent low, and 250 is still high. The default UNKNOWN message lets callers pass only a
 * value.
 */
fun zoneLabelRes(glucose: Int?, sensorMessage: SensorMessageState = SensorMessageState.UNKNOWN): Int {
    if (sensorMessage == SensorMessageState.SG_BELOW_LOWER_LIMIT) return R.string.zone_urgent_low
    if (sensorMessage == SensorMessageState.SG_ABOVE_UPPER_LIMIT) return R.string.zone_urgent_high
    if (glucose == null) return R.string.zone_waiting
    return when {
        glucose < 54 -> R.string.zone_urgent_low
        glucose < 70 -> R.string.zone_low
        glucose <= 180 -> R.string.zone_in_range
        glucose <= 250 -> R.string.zone_high
        else -> R.string.zone_urgent_high
    }
}

/**
 * Maps each trend to its sentence. Null and any trend not listed here fall back to the unknown
 * label.
 */
private fun trendRes(trend: CgmTrend?): Int = when (trend) {
    CgmTrend.DOUBLE_UP -> R.string.trend_double_up
    CgmTrend.SINGLE_UP -> R.string.trend_single_up
    CgmTrend.FORTY_FIVE_UP -> R.string.trend_forty_five_up
    CgmTrend.FLAT -> R.string.trend_flat
    CgmTrend.FORTY_FIVE_DOWN -> R.string.trend_forty_five_down
    CgmTrend.SINGLE_DOWN -> R.string.trend_single_down
    CgmTrend.DOUBLE_DOWN -> R.string.trend_double_down
    else -> R.string.trend_unknown
}

/**
 * The staleness rule shared by the card: strictly more than 15 minutes. A null age is never stale,
 * because that case is handled as "no reading" instead.
 */
fun isStale(minutes: Long?): Boolean = minutes != null && minutes > 15

/**
 * Builds the reading time line from a timestamp and an age in minutes, which the caller computes
 * from the same timestamp.
 */
@Composable
fun readingTimeText(instant: Instant?, minutes: Long?): String {
    // Both values are needed. A timestamp without an age, or an age without a timestamp, still
    // shows "no reading".
    if (instant == null || minutes == null) return stringResource(R.string.no_reading)
    // The clock time is shown in the device's current time zone, in 24-hour format.
    val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(instant)
    // The cut-offs line up with isStale: 0–1 minutes reads as just now, 2–15 as minutes ago, and
    // 16 or more uses the stale wording. For example, 16 minutes at 08:05 gives the stale text
    // with 16 and "08:05".
    return when {
        minutes <= 1L -> stringResource(R.string.time_just_now, hhmm)
        minutes <= 15L -> stringResource(R.string.time_min_ago, minutes.toInt(), hhmm)
        else -> stringResource(R.string.time_stale, minutes.toInt(), hhmm)
    }
}

/**
 * Banner for the family companion that shows how long ago the patient's last reading arrived.
 */
@Composable
private fun PatientOfflineBanner(state: PumpUiState) {
    val ctx = LocalContext.current
    // The age is computed from the wall clock only when this banner recomposes; it has no ticker
    // of its own. Integer division rounds down, so 119,999 ms gives 1 minute. A missing timestamp
    // passes null on to formatDataAge.
    val ageMin = state.patientLastReadingMs?.let {
        (System.currentTimeMillis() - it) / 60_000
    }
    val ageText = formatDataAge(ctx, ageMin)
    val text = stringResource(R.string.guardian_offline_banner, ageText)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(GlucoseHigh.copy(alpha = 0.12f))
            .border(
                width = 1.dp,
                color = GlucoseHigh.copy(alpha = 0.30f),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GlucoseHigh,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium.copy(
                    color = GlucoseHighText,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}

@Composable
private fun SensorWarmupBanner(state: PumpUiState) {
    val phase = state.sensorPhase
    val remaining = state.sensorRemainingMinutes
    // Only the INITIALIZING phase shows a countdown. Every other case that opens the banner,
    // including sensorUpdating with some other phase, shows the generic updating text.
    val text = if (phase == pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING) {
        val timeStr = when {
            remaining == null -> stringResource(R.string.sensor_remaining_unknown)
            // From 60 minutes up, the time splits into hours and minutes. For example, 95 gives 1
            // and 35, and 60 gives 1 and 0.
            remaining >= 60 -> stringResource(R.string.sensor_remaining_hm, remaining / 60, remaining % 60)
            else -> stringResource(R.string.sensor_remaining_m, remaining)
        }
        stringResource(R.string.sensor_status_initializing_format, timeStr)
    } else {
        stringResource(R.string.sensor_phase_updating)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(GlucoseHigh.copy(alpha = 0.12f))
            .border(
                width = 1.dp,
                color = GlucoseHigh.copy(alpha = 0.30f),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Sync,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GlucoseHigh,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium.copy(
                    color = GlucoseHighText,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        // The progress bar needs a known remaining time, so an unknown time during warm-up shows
        // only the text.
        if (phase == pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING
            && remaining != null
        ) {
            Spacer(Modifier.height(8.dp))
            // Progress is measured against a 120-minute window: 30 minutes remaining gives 90 /
            // 120 = 0.75. Values above 120 clamp to 0, and negative values clamp to a full bar.
            val progress = (WARMUP_MINUTES - remaining).coerceIn(0, WARMUP_MINUTES).toFloat() / WARMUP_MINUTES
            androidx.compose.material3.LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape),
                color = GlucoseHigh,
                trackColor = GlucoseHigh.copy(alpha = 0.2f),
            )
        }
    }
}
