/*
 * Fetches the current state of one IR device with an authenticated GET and passes a successful
 * response to RefreshResponseListener. On any failure it first dismisses the activity's progress
 * indicator and then shows a toast. A "not found" error body also closes the activity. The request
 * uses the application's shared queue and its user session token, and is sent once with a
 * 20-second timeout.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

internal class ApplianceAcActivityRefreshByServerAction(val activity: ApplianceAcActivity) : () -> Unit {
    override fun invoke() {
        // RefreshResponseListener is given this action, so it can reach the activity through it.
        val refreshRequest = object : StringRequest(
                Request.Method.GET,
                "https://api.appliance-hub.example/prod/ir-devices/" + activity.deviceModel.did,
                RefreshResponseListener(this),
                Response.ErrorListener { volleyError: VolleyError ->
                    activity.dismissInfinityProgress()
                    // Timeouts skip the body check and always get the generic refresh-failure
                    // toast.
                    if (volleyError is TimeoutError) {
                        Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                    } else {
                        val failData = volleyError.networkResponse?.data
                        // The error body is decoded with the platform default charset and matched
                        // as a substring, so any body containing "not found" ends the activity.
                        if (failData != null && String(failData).contains("not found")) {
                            Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                            activity.finish()
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
        ) {
            // The bearer token is read when Volley sends the request.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                return headers
            }
        }
        // 20000 ms timeout and 0 retries mean each invoke sends the GET at most once.
        refreshRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(refreshRequest)
    }
}
