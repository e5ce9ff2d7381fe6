/*
 * Summarises chart inputs as counts, boundary timestamps, thresholds, unit, prediction and display
 * bounds, so two keys compare equal when these summaries match.
 */
package pl.elbenex.mglycemia.ui.components

import pl.elbenex.mglycemia.GlucoseUnit

/**
 * As a data class, equality covers every field, so edits inside a series that keep its count and
 * endpoints give an equal key.
 */
internal data class ChartDataKey(
    val pointCount: Int,
    val firstMs: Long,
    val lastMs: Long,
    val lastValue: Int,
    val eventCount: Int,
    val eventFirstMs: Long,
    val eventLastMs: Long,
    val fromMs: Long,
    val toMs: Long,
    val low: Int,
    val high: Int,
    val urgentLow: Int,
    val urgentHigh: Int,
    val unit: GlucoseUnit,
    val predicted: Int?,
    val minGlucose: Int?,
    val maxGlucose: Int?,
    val annotationsCount: Int,
    val annotationsFirstMs: Long,
    val annotationsLastMs: Long,
    val timelineCount: Int,
    val timelineFirstMs: Long,
    val timelineLastMs: Long,
)
