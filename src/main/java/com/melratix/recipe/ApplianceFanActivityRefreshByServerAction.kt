/*
 * Builds and queues one GET for the fan device's current state, addressed by its did. A success
 * reply goes to ApplianceFanActivityRefreshResponseListener. The error listener here hides the
 * progress indicator and shows why the refresh failed.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication

/**
 * Each call sends one GET for the device's current state.
 */
class ApplianceFanActivityRefreshByServerAction(val activity: ApplianceFanActivity) : () -> Unit {
    override fun invoke() {
        val queue = RecipeApplication.requestQueue
        val request = ApplianceRefreshStringRequest(this, Request.Method.GET,
                "https://api.appliance-cloud.example/prod/ir-devices/${activity.deviceModel.did}",
                ApplianceFanActivityRefreshResponseListener(this),
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        activity.dismissInfinityProgress()
                        // A timeout shows the generic failure. A reply body containing "not found"
                        // means the appliance is gone, so the activity closes. Anything else,
                        // including errors with no reply, shows the generic failure.
                        if(error is TimeoutError) {
                            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
                            Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                            activity.finish()
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        // 20000 ms timeout and no retries, so one failed attempt reaches the error listener.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)
    }
}
