/*
 * Draws the home-screen widget from Configs and DataController, showing today's total intake and
 * the daily goal; when no goal is set, it falls back to the rounded recommendation, and a tap
 * opens MainActivity. Both the framework's onUpdate and any broadcast reaching onReceive rebuild
 * the same RemoteViews for the listed widget ids, and failures along the way are only logged.
 */
package com.pridator.drinkwaterreminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public class StandardWidgetProvider extends AppWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "StandardWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");
        onUpdate(context, appWidgetManager, appWidgetIds, null);
    }

    /**
     * Exceptions are caught and only logged, so a failure leaves the widgets showing their
     * previous content.
     */
    private void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle extras) {
        try {
            log("extras: " + (extras == null ? "": extras.toString()));
            appWidgetManager.updateAppWidget(appWidgetIds, getRemoteViews(context));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Loads Configs from the given context before reading height, weight and goal. It applies the
     * same fallback to the rounded recommendation as SettingsActivity.update().
     */
    private RemoteViews getRemoteViews(Context context) {
        Configs.load(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_standard);
        int recomendedDailyGoal = (Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP) * Configs.GOAL_STEP;
        int dailyGoal = Configs.getDailyGoal();
        if (dailyGoal <= 0)
            dailyGoal = recomendedDailyGoal;
        int taken = DataController.getInstance(context).getTodayTotal();
        String unit = context.getString(R.string.unit_ml);

        views.setTextViewText(R.id.wdg_std_tv_goal, context.getString(R.string.goal) + " " + dailyGoal + unit);
        views.setTextViewText(R.id.wdg_std_tv_ml, taken + unit);

        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and replaces its
        // extras if one already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                10401,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.wdg_std_lay_body, pendingIntent);

        return views;
    }

    /**
     * Refreshes every instance of this provider on each broadcast, using the ids looked up through
     * its ComponentName. It then lets AppWidgetProvider dispatch the standard widget actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds, intent.getExtras());
        super.onReceive(context, intent);
    }

    private static void log(String str) {
        if (DEBUG)
            Log.d(TAG, str);
    }
}
