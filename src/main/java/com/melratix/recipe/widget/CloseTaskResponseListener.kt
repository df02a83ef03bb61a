/*
 * Handles a close reply that arrived without a transport error, checking the status field in its
 * body before refreshing.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.Response
import com.melratix.recipe.R
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import org.json.JSONObject

internal object CloseTaskResponseListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Shows the toast unless the body holds ResponseStatus 200. {"ResponseStatus":500} and {}
        // both show it, and {"ResponseStatus":200} does not.
        if (!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
            Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        }
        refreshByServer("", "")
    }
}
