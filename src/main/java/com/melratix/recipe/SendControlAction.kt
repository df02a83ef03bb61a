/*
 * Sends one control string to an IR device with an authenticated JSON PUT, then re-reads the
 * device from the server. Success, timeouts and most other failures all end in
 * activity.refreshByServer(), so the screen follows the device's server state whatever happened.
 * Only a "not found" error body dismisses the progress indicator, shows a toast and closes the
 * activity instead. Like the refresh action, it uses the shared request queue, the session's
 * bearer token and a single 20-second attempt.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class SendControlAction(
        private val activity: ApplianceAcActivity,
        private val control: String
) : () -> Unit {
    override fun invoke() {
        // The body is {"control": control}, with the string sent as given and its value never
        // checked.
        val body = JSONObject().apply {
            put("control", control)
        }
        // The success listener ignores the response body, and a successful PUT only triggers a
        // fresh refresh.
        val controlRequest = object : JsonObjectRequest(
                Request.Method.PUT,
                "https://api.appliance-hub.example/prod/ir-devices/" + activity.deviceModel.did,
                body,
                Response.Listener { _: JSONObject ->
                    activity.refreshByServer()
                },
                Response.ErrorListener { volleyError: VolleyError ->
                    if (volleyError is TimeoutError) {
                        Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                        activity.refreshByServer()
                    } else {
                        val failData = volleyError.networkResponse?.data
                        if (failData != null && String(failData).contains("not found")) {
                            // This branch alone dismisses the progress indicator itself, because
                            // it closes the activity rather than starting a refresh.
                            activity.dismissInfinityProgress()
                            Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                            activity.finish()
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                            activity.refreshByServer()
                        }
                    }
                }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // 20000 ms timeout and 0 retries mean a PUT that times out is never resent; the timeout
        // branch refreshes instead.
        controlRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        RecipeApplication.requestQueue.add(controlRequest)
    }
}
