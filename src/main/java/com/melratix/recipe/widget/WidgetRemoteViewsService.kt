/*
 * Gives the app widget's collection views their adapter by returning a WidgetRemoteViewsFactory
 * built on the application context.
 */
package com.melratix.recipe.widget

import android.content.Intent
import android.widget.RemoteViewsService

/*
    Class designed for service widget
 */
class WidgetRemoteViewsService: RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent) = WidgetRemoteViewsFactory(applicationContext)

}
