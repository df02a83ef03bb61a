/*
 * Handles a successful power reply by requesting a refresh, without reading the body or any status
 * field.
 */
package com.melratix.recipe.widget

import com.android.volley.Response
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import org.json.JSONObject

internal object PowerTaskResponseListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        refreshByServer("", "")
    }
}
