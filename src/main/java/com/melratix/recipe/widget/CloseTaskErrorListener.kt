/*
 * Handles every failed close request, whether timeout, network or HTTP error, the same way: it
 * shows the generic control-failure toast and then requests a refresh with two empty strings.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.R
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer

internal object CloseTaskErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        refreshByServer("", "")
    }
}
