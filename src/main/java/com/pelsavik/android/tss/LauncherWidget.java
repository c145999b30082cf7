/*
 * Home-screen widget provider whose only job is to open the app. On each update it builds the
 * package's launch intent, wraps it in a PendingIntent and attaches it to the widget's launcher
 * view. It then pushes the same RemoteViews to every widget id passed in.
 */
package com.pelsavik.android.tss;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.mcmiller.sitesurvey.R;

// Implementation of App Widget functionality.
public class LauncherWidget extends AppWidgetProvider {
    @Override
    public final void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public final void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        // Resolves the app's own launcher activity from its runtime package name, so the widget
        // opens whatever activity the package declares as its entry.
        Intent it = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        final PendingIntent pIntent = PendingIntent.getActivity(
                context, 0, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.launcher_widget);

        rvs.setOnClickPendingIntent(R.id.launcher, pIntent);
        // All ids share one RemoteViews, so every placed widget gets the same click target.
        appWidgetManager.updateAppWidget(appWidgetIds, rvs);

    }

}
