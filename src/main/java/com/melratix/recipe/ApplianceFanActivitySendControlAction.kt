/*
 * Sends one control command to an IR device as a JSON PUT and then syncs the fan screen with the
 * server. The action is a no-argument function object, so the activity can store it and run it
 * later. Success, a timeout and most errors all end in refreshByServer. A reply body containing
 * "not found" closes the activity instead.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceFanActivitySendControlAction(private val activity: ApplianceFanActivity,
                        private val control: String) : () -> Unit {
    override fun invoke() {
        val params = JSONObject()
        params.put("control", control)
        // The body is {"control": control}, and the device id from the activity's deviceModel goes
        // into the request path.
        val mRequest = object : JsonObjectRequest(Request.Method.PUT,
                "https://api.appliance-cloud.example/prod/ir-devices/${activity.deviceModel.did}",
                params,
                Response.Listener<JSONObject> {
                    response ->
                    activity.refreshByServer()
                },
                Response.ErrorListener {
                    error ->
                    if(error is TimeoutError) {
                        Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                        activity.refreshByServer()
                    } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
                        activity.dismissInfinityProgress()
                        Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                        activity.finish()
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                        activity.refreshByServer()
                    }
                }) {
            // Headers are built each time Volley asks for them, so the bearer token comes from the
            // session as it is at send time.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Authorization", "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}")
                headers.put("Content-Type", "application/json")
                return headers
            }
        }
        // A 20000 ms timeout with zero retries means the PUT is sent once, and a slow reply lands
        // in the TimeoutError branch.
        mRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(mRequest)
    }

}
