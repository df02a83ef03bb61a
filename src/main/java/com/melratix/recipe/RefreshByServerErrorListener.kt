/*
 * Handles a failed server refresh for the activity held by the action. It first dismisses the
 * progress indicator, then picks a toast by error kind. A response body containing "not found"
 * also closes the activity, while timeouts and all other failures only show the refresh-failure
 * message.
 */
package com.melratix.recipe

import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class RefreshByServerErrorListener(private val action: ApplianceHumidActivityRefreshByServerAction): Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        action.activity.dismissInfinityProgress()

        if (error is TimeoutError) {
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_refresh_appliance_fail), LENGTH_SHORT).show()
        }
        else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
            // Reached only for a non-empty response body whose UTF-8 text contains "not found";
            // finish() then leaves the screen.
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_not_found_appliance), LENGTH_SHORT).show()
            action.activity.finish()
        }
        else {
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_refresh_appliance_fail), LENGTH_SHORT).show()
        }
    }

}
