/*
 * Handles a failed appliance control request from Volley for the activity held by its owner. A
 * timeout, an error with no response body, or a body without "not found" shows a control-failed
 * toast and refreshes the activity from the server. A body containing "not found" instead
 * dismisses the progress indicator, shows a not-found toast and finishes the activity.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

/**
 * control error listener
 */
internal class ControlErrorListener(private val owner: ApplianceAirpurifierActivitySendControlAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val activity = owner.activity
        if (error is TimeoutError) {
            Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
            activity.refreshByServer()
        } else {
            if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                val errData = String(error.networkResponse.data)
                // The check is a plain substring match on the body, decoded with the platform
                // default charset.
                if (errData.contains("not found")) {
                    activity.dismissInfinityProgress()
                    Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                activity.refreshByServer()
            }
        }
    }
}
