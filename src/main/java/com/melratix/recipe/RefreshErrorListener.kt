/*
 * Handles a failed refresh of a blind's state. The progress indicator is hidden, and a toast is
 * picked by the kind of error.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class RefreshErrorListener(private val refresh: RefreshByServerLambda) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        // Runs before any branch, so the spinner is hidden on every failure path.
        refresh.activity.dismissInfinityProgress()
        if (e is TimeoutError) {
            Toast.makeText(refresh.activity, refresh.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        } else if (e.networkResponse?.data?.isNotEmpty() == true && String(e.networkResponse.data).contains("not found")){
            Toast.makeText(refresh.activity, refresh.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
            refresh.activity.finish()
        } else {
            // Timeouts and any other errors share this refresh-failure toast, and the activity
            // stays open.
            Toast.makeText(refresh.activity, refresh.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
