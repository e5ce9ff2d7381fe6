/*
 * Compact home-screen widget (layout widget_compact); drawing is shared with the other widget
 * kinds in GlympWidgetProvider.updateWidget.
 */
package pl.elbenex.mglycemia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class CompactGlucoseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // updateWidget looks up and refreshes every widget of all three kinds itself.
        GlympWidgetProvider.updateWidget(context.applicationContext, appWidgetManager)
    }
}
