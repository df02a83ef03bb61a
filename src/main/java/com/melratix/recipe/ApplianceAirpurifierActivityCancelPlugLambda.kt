/*
 * Sends one PUT that asks the server to stop the plug search for the activity's device. Once the
 * server answers, the dialog's cancelingPlug flag is cleared, on success and on failure alike. The
 * request carries the signed-in user's bearer token, is made once with no retries, and joins the
 * app's shared request queue.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Lambda to cancel plug discovery.
 */
internal class ApplianceAirpurifierActivityCancelPlugLambda(private val dialog: ApplianceAirpurifierActivity.AddPlugDialog) : () -> Unit {

    override fun invoke() {
        // The URL is built from the device's did. Both listeners only reset cancelingPlug, so the
        // reply body itself is never used.
        val requestCancel: StringRequest =
                object : StringRequest(Request.Method.PUT,
                        "https://api.appliance-cloud.example/prod/ir-devices/" +
                                dialog.activity.deviceModel.did + "/plugs/search/cancel",
                        Response.Listener<String> { dialog.cancelingPlug = false },
                        Response.ErrorListener { dialog.cancelingPlug = false }) {
                    // Volley builds headers when it sends the request, so the access token read
                    // here is the one current at that moment.
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = java.util.HashMap()
                        val accessToken: String = RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        headers["Authorization"] = "Bearer $accessToken"
                        headers["Content-Type"] = "application/json"
                        return headers
                    }

                    // The body is always decoded as UTF-8, ignoring any charset in the response
                    // headers. The cache entry comes from those headers.
                    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                        return try {
                            val jsonString = String(
                                    response.data, Charset.forName("UTF-8")
                            )
                            Response.success(
                                    jsonString,
                                    HttpHeaderParser.parseCacheHeaders(response)
                            )
                        } catch (e: UnsupportedEncodingException) {
                            // Falls back to the default StringRequest parsing.
                            super.parseNetworkResponse(response)
                        }
                    }
                }
        // 20000 ms timeout and 0 retries: after one failed or timed-out attempt the error listener
        // runs, and it also clears cancelingPlug.
        requestCancel.retryPolicy = DefaultRetryPolicy(
                20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(requestCancel)
    }
}
