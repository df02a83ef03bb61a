/*
 * Drives a home-screen app widget whose list comes from WidgetRemoteViewsService and which can
 * show a progress item or a message, rebuilding the full RemoteViews for every placed instance on
 * each update. Broadcasts reach onReceive and are matched by package-prefixed action strings.
 * Click and refresh actions redraw the widget and pass an event to
 * WidgetRemoteViewsFactory.callEvent, while the three progress actions choose which view state
 * widgetUpdate applies. The "login" flag in the package-named shared preferences decides, once
 * progress is dismissed, whether the list or a not-logged-in message shows.
 */
package com.melratix.recipe.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.melratix.recipe.R

/**
 * Implementation App Widget functionality.
 *
 * @see AppWidgetProvider
 */
class WidgetProvider : AppWidgetProvider() {

    /**
     * Builds a fresh RemoteViews for each widget id and pushes it. A type matching no branch, such
     * as the "none" used by every lifecycle callback, sets no visibility or text, so those views
     * keep the layout's defaults.
     */
    private fun widgetUpdate(context: Context, type: String) {

        val pref: SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        val thisWidget = ComponentName(context, WidgetProvider::class.java)
        val manager = AppWidgetManager.getInstance(context)

        // Treated as nullable, so a null result skips the update entirely, and an empty array does
        // nothing.
        val allWidgetIds: IntArray? = manager.getAppWidgetIds(thisWidget)

        if (allWidgetIds != null) {
            for (widgetId in allWidgetIds) {

                val resources = context.resources
                val orientation = resources.configuration.orientation

                val widgetView: RemoteViews

                // Reads the application's current configuration; only landscape picks the
                // landscape layout, and portrait or undefined orientation falls to the default
                // one.
                when (orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        widgetView =
                            RemoteViews(context.packageName, R.layout.app_widget_ladscape)
                    }
                    else -> {
                        widgetView = RemoteViews(context.packageName, R.layout.app_widget)
                    }
                }

                widgetView.setOnClickFillInIntent(R.id.progressItem, null)

                when (type) {
                    "showProgress" -> {
                        widgetView.setViewVisibility(R.id.progressItem, View.VISIBLE)
                    }
                    "dismissProgress" -> {
                        widgetView.setViewVisibility(R.id.progressItem, View.GONE)

                        // A missing "login" key reads as false, so the not-logged-in message shows
                        // until the flag is written.
                        if (pref.getBoolean("login", false)) {
                            widgetView.setViewVisibility(R.id.listView, View.VISIBLE)
                            widgetView.setViewVisibility(R.id.emptyTextCon, View.GONE)
                            widgetView.setTextViewText(R.id.emptyText, "")
                        } else {
                            widgetView.setViewVisibility(R.id.listView, View.GONE)
                            widgetView.setViewVisibility(R.id.emptyTextCon, View.VISIBLE)
                            widgetView.setTextViewText(
                                R.id.emptyText,
                                context.getString(R.string.message_widget_not_login)
                            )
                        }
                    }
                    "dismissProgressHub" -> {
                        // Unlike dismissProgress, both branches keep the list hidden; only the
                        // message text depends on the login flag.
                        widgetView.setViewVisibility(R.id.progressItem, View.GONE)

                        if (pref.getBoolean("login", false)) {
                            widgetView.setViewVisibility(R.id.listView, View.GONE)
                            widgetView.setViewVisibility(R.id.emptyTextCon, View.VISIBLE)
                            widgetView.setTextViewText(
                                R.id.emptyText,
                                context.getString(R.string.message_empty_hub_1)
                            )
                        } else {
                            widgetView.setViewVisibility(R.id.listView, View.GONE)
                            widgetView.setViewVisibility(R.id.emptyTextCon, View.VISIBLE)
                            widgetView.setTextViewText(
                                R.id.emptyText,
                                context.getString(R.string.message_widget_not_login)
                            )
                        }

                    }
                }

                val remoteViewService = Intent(context, WidgetRemoteViewsService::class.java)
                remoteViewService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Intent equality ignores extras, so putting the intent's own URI form into data
                // makes each widget id's intent distinct and keeps the system from sharing one
                // adapter between widgets.
                remoteViewService.data = Uri.parse(remoteViewService.toUri(Intent.URI_INTENT_SCHEME))
                widgetView.setRemoteAdapter(R.id.listView, remoteViewService)

                // Template for list-item clicks: each item's fill-in intent is merged into it, and
                // onReceive acts only if the merged intent carries an "event" string extra.
                val clickIntent = Intent(context, WidgetProvider::class.java)
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
                clickIntent.action =
                    context.packageName + ".appwidget.action.click"

                val clickPendingIntent = PendingIntent
                    .getBroadcast(
                        context,
                        0,
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                widgetView.setPendingIntentTemplate(R.id.listView, clickPendingIntent)

                val refreshIntent = Intent(context, WidgetProvider::class.java)
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                refreshIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
                refreshIntent.action =
                    context.packageName + ".appwidget.action.refresh"
                val refreshPendingIntent = PendingIntent
                    .getBroadcast(
                        context,
                        0,
                        refreshIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                widgetView.setOnClickPendingIntent(R.id.refreshButton, refreshPendingIntent)

                // Makes the list's factory reload its data for this widget alongside the new views
                // being pushed below.
                manager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView)
                manager.updateAppWidget(widgetId, widgetView)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Redraws every instance rather than only appWidgetId, since widgetUpdate always walks all
        // ids.
        widgetUpdate(context.applicationContext, "none")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The appWidgetIds argument is ignored here; all instances are redrawn with default
        // visibility.
        widgetUpdate(context.applicationContext, "none")
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray?) {
        // Redraws the instances the manager still reports after the deletion.
        widgetUpdate(context.applicationContext, "none")
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Null when the intent has no extras or no "event" string; a click with no event is then
        // ignored.
        val event = intent.extras?.getString("event")

        when {
            // Kotlin's nullable String.equals returns false for a null action, so such intents
            // fall through to super.onReceive.
            action.equals(context.applicationContext.packageName + ".appwidget.action.click") ->
                if(event != null) {
                    widgetUpdate(context.applicationContext, "none")
                    WidgetRemoteViewsFactory.callEvent(context.applicationContext, event)
                }
            action.equals(context.applicationContext.packageName + ".appwidget.action.refresh") -> {
                widgetUpdate(context.applicationContext, "none")
                // Asks the factory to handle a "refresh" event after the views are redrawn.
                WidgetRemoteViewsFactory.callEvent(context, "refresh")
            }
            // These three actions only change which progress or message state is drawn and forward
            // nothing to the factory.
            action.equals(context.applicationContext.packageName + ".appwidget.action.showProgress") -> widgetUpdate(context.applicationContext, "showProgress")
            action.equals(context.applicationContext.packageName + ".appwidget.action.dismissProgress") -> widgetUpdate(context.applicationContext, "dismissProgress")
            action.equals(context.applicationContext.packageName + ".appwidget.action.dismissProgressHub") -> widgetUpdate(context.applicationContext, "dismissProgressHub")
        }

        // Always runs, so standard widget broadcasts still reach onUpdate, onDeleted and
        // onAppWidgetOptionsChanged above; the custom actions have already been handled.
        super.onReceive(context.applicationContext, intent)
    }
}
