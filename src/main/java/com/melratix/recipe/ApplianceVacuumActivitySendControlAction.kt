/*
 * Sends one control command for the vacuum appliance. Each invoke PUTs a JSON body {"control":
 * control} to the device path keyed by deviceModel.did, with the session's bearer token, a 20 s
 * timeout and no retries. Success and most failures end in the activity's refreshByServer. A
 * failure whose body mentions "not found" closes the screen instead.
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
import java.util.HashMap

internal class ApplianceVacuumActivitySendControlAction(
    private val activity: ApplianceVacuumActivity,
    private val control: String
): () -> Unit {

    override fun invoke() {
        val body = JSONObject().apply {
            put("control", control)
        }

        val request = object : JsonObjectRequest(
            Request.Method.PUT,
            "https://api.appliance-cloud.example/prod/ir-devices/${activity.deviceModel.did}",
            body,
            Response.Listener {
                activity.refreshByServer()
            },
            Response.ErrorListener { error ->
                if (error is TimeoutError) {
                    Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                } else {
                    // A missing response or an empty body skips the not-found check and falls
                    // through to the generic failure below. Bytes are decoded with the platform
                    // default charset.
                    error.networkResponse?.data?.let { bytes ->
                        if (bytes.isNotEmpty()) {
                            val serverError = String(bytes)
                            // The device no longer exists on the server, so the progress is
                            // dismissed and the activity finishes. The return skips the failure
                            // toast and the refresh below.
                            if (serverError.contains("not found")) {
                                activity.dismissInfinityProgress()
                                Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()

                                activity.finish()
                                return@ErrorListener
                            }
                        }
                    }
                    Toast.makeText(activity, activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return HashMap<String, String>().apply {
                    put("Authorization", "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}")
                    put("Content-Type", "application/json")
                }
            }
        }

        request.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        RecipeApplication.requestQueue.add(request)
    }

}
