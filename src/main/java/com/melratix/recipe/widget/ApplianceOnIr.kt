/*
 * Switches on one IR appliance by sending a PUT with {"control":"on"} to the endpoint for the
 * given did. The request carries a bearer token from the application's user session and goes
 * through the shared Volley queue with a 20-second timeout and no retries. On any outcome the
 * callbacks end with refreshByServer. Before that, an error shows a toast that tells "not found"
 * apart from a general control failure.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import org.json.JSONObject

/**
 * Implements a no-argument function type, so callers can store and run it like a lambda, and
 * nothing is sent until invoke runs.
 */
internal class ApplianceOnIr(
    private val did: String
) : () -> Unit {

    override fun invoke() {

        val params = JSONObject().apply {
            put("control", "on")
        }

        val applianceOnRequest = object : JsonObjectRequest(
            Method.PUT,
            "https://api.widget-backend.example/prod/ir-devices/$did",
            params,
            Response.Listener {

                // The response body is not inspected, because reaching this listener alone counts
                // as success.
                refreshByServer("", "")
            },

            Response.ErrorListener { error ->

                if (error is TimeoutError) {

                    Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                } else {

                    // An error without a networkResponse always falls through to the generic
                    // failure toast.
                    if (null != error.networkResponse) {

                        error.networkResponse.data.apply {

                            if (this.isNotEmpty()) {

                                // The body is decoded with the default charset and only searched
                                // for "not found". For example, a body containing "device not
                                // found" picks the not-found toast, while other text picks the
                                // generic one.
                                val msg = String(this)

                                if (msg.contains("not found")) {

                                    Toast.makeText(context, context.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                } else {

                                    Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                                }
                            } else {

                                Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {

                        Toast.makeText(context, context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                refreshByServer("", "")
            }) {

            override fun getHeaders(): Map<String, String> {

                val params: MutableMap<String, String> = HashMap()
                // Volley calls getHeaders when it sends the request, so the token is read then and
                // not when invoke builds the request.
                val accessToken: String = RecipeApplication.cognitoUserSession.accessToken.jwtToken

                params["Authorization"] = "Bearer $accessToken"
                params["Content-Type"] = "application/json"

                return params
            }
        }

        applianceOnRequest.retryPolicy = DefaultRetryPolicy(
            20000, // 20 seconds timeout
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        RecipeApplication.requestQueue.add(applianceOnRequest)
    }
}
