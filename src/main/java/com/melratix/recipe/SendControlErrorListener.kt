/*
 * Handles a failed control request. On a timeout or any error other than "not found", it shows the
 * control-failure toast and asks the activity to refresh from the server, without dismissing the
 * progress indicator here.
 */
package com.melratix.recipe

import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class SendControlErrorListener(private val action: ApplianceHumidActivitySendControlAction): Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        if (error is TimeoutError) {
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_control_appliance_fail), LENGTH_SHORT).show()
            action.activity.refreshByServer()
        }
        else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
            // Only this branch dismisses the progress indicator itself, because no refresh call
            // follows before finish() closes the activity.
            action.activity.dismissInfinityProgress()
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_not_found_appliance), LENGTH_SHORT).show()
            action.activity.finish()
        }
        else {
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_control_appliance_fail), LENGTH_SHORT).show()
            action.activity.refreshByServer()
        }
    }

}
