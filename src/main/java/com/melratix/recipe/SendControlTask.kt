/*
 * Sends a control command for the activity's device as a PUT with the JSON body {"control":
 * control}. The request is authorized with the Cognito access token as a bearer header and goes
 * through the shared request queue. A success calls refreshByServer, so the shown state is
 * reloaded from the server. Errors show a failure toast and also refresh. A "not found" body
 * instead dismisses the progress, finishes the activity and skips the refresh.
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

internal class SendControlTask(private val activity: ApplianceProjectorActivity, private val control: String) : () -> Unit {

    override fun invoke() {
        with(activity) {

            val jsonBody = JSONObject().apply {
                put("control", control)
            }

            val volleyPutJsonObjectRequest = object : JsonObjectRequest(Request.Method.PUT,
                "https://api.appliance-cloud.example/prod/ir-devices/" + deviceModel.did,
                jsonBody, object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        refreshByServer()
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // Timeout is tested first, so a timed-out PUT always gets the generic
                        // failure toast and then falls through to the refresh below, even if a
                        // body was present.
                        if (error is TimeoutError)
                            Toast.makeText(
                                this@with,
                                getString(R.string.toast_control_appliance_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        else if (error.networkResponse?.data?.isNotEmpty() == true && String(
                                error.networkResponse?.data!!,
                                Charsets.UTF_8
                            ).contains("not found")
                        ) {
                            dismissInfinityProgress()
                            Toast.makeText(
                                this@with,
                                getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT
                            )
                                .show()
                            finish()

                            // Returning skips the refreshByServer call at the end, so a finishing
                            // activity sends no further request for the missing device.
                            return
                        } else
                            Toast.makeText(
                                this@with,
                                getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT
                            ).show()

                        // Reached after a timeout or any other failure, so the state on screen is
                        // reloaded from the server even when the command failed.
                        refreshByServer()
                    }
                }
            ) {
                // The header map is built when Volley asks for it, so the token is read from the
                // session held by RecipeApplication at that moment.
                override fun getHeaders(): Map<String, String> {
                    return hashMapOf(
                        "Authorization" to "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken,
                        "Content-Type" to "application/json"
                    )
                }
            }

            // 20000 ms timeout and 0 retries, so a command is never re-sent automatically.
            volleyPutJsonObjectRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )

            RecipeApplication.requestQueue.add(volleyPutJsonObjectRequest)
        }
    }
}
