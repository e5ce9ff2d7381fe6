/*
 * Kinds of insulin delivery, each of which maps to a chart lane and marker family.
 */
package pl.elbenex.mglycemia

/** Insulin event families rendered by the chart. */
enum class InsulinEventKind {
    MANUAL_BOLUS,
    CORRECTION,
    MEAL_BOLUS,
    MEAL_CORRECTION,
    AUTOMATIC_BOLUS,
    AUTO_BASAL,
    UNKNOWN_BOLUS,
}
