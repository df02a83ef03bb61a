/*
 * Turns a failed off request into one of two toasts and always requests a refresh with empty
 * arguments afterwards.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.R
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer

internal object OffTaskErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // A timeout carries no server reply to inspect, so it gets the generic failure message.
        if (error is TimeoutError) {
            Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        } else {
            if (error.networkResponse != null) {
                if (error.networkResponse.data.isNotEmpty()) {
                    // Only a non-empty body whose text contains the lowercase phrase "not found"
                    // selects the not-found message. The match is case-sensitive, so "Not Found"
                    // gets the generic toast, as do a missing response and an empty body.
                    if (String(error.networkResponse.data).contains("not found")) {
                        Toast.makeText(context, context.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
            }
        }
        refreshByServer("", "")
    }
}
