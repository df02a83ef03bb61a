/*
 * Sends one control string to an appliance as an authenticated PUT and then resyncs the activity
 * from the server. The body is a one-key JSON object holding the control. On success and on most
 * failures, the activity's refreshByServer is called, and failures first show a toast. A not-found
 * error body is the only path that skips the refresh. That path hides the progress indicator
 * itself and closes the activity.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Sends a control command to the appliance and refreshes it from the server afterwards.
 */
class ApplianceTvActivitySendControlLambda(val activity: ApplianceTvActivity, private val control: String): ()->Unit {
    override fun invoke() {
        val jsonObject = JSONObject()
        // For a control of "power" the body is {"control":"power"}.
        jsonObject.put("control", control)
        val jsonObjectRequest = object : JsonObjectRequest(
            Request.Method.PUT,
            "https://api.device-service.example/prod/ir-devices/".plus(activity.deviceModel.did),
            jsonObject,
            Response.Listener<JSONObject> {
                // The PUT's response body is ignored; the device state is read back from the
                // server instead.
                activity.refreshByServer()
            },
            Response.ErrorListener {
                if (it is TimeoutError) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_control_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    // A timed-out command still triggers a refresh, so the screen shows whatever
                    // the server now holds.
                    activity.refreshByServer()
                    return@ErrorListener
                } else if (it.networkResponse != null) {
                    if (it.networkResponse.data.isNotEmpty()) {
                        val responseValue = it.networkResponse.data.toString(Charsets.UTF_8)
                        // The appliance no longer exists on the server
                        if(responseValue.contains("not found")) {
                            // This path does not call refreshByServer, so it hides the progress
                            // indicator directly before closing.
                            activity.dismissInfinityProgress()
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_not_found_appliance),
                                Toast.LENGTH_SHORT
                            ).show()
                            activity.finish()
                            return@ErrorListener
                        }
                    }
                    // Reached for any server error whose body lacks "not found", including an
                    // empty body.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_control_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.refreshByServer()
                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_control_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.refreshByServer()
                }
            }) {
            // Same header scheme as the refresh request: the current access token is sent as a
            // bearer token.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val accessToken = RecipeApplication.cognitoUserSession.accessToken
                headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // One attempt with a 20000 ms timeout; retries would repeat the PUT.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }
}
