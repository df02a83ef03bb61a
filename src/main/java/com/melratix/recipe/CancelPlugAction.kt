/*
 * Invoked as a function, it sends a PUT that tells the server to stop searching for plugs for the
 * activity's device. Both outcomes clear the dialog's cancelingPlug flag, so the flag is reset on
 * success and on error alike. The headers and body decoding match the authenticated request
 * classes, here written inline as an anonymous StringRequest.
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

internal class CancelPlugAction(private val dialog: ApplianceFanActivity.AddPlugDialog) : () -> Unit {
    override fun invoke() {
        // run makes the activity the receiver, so deviceModel below is the activity's and its did
        // picks the device in the URL.
        dialog.activity.run {
            // canceling scanning plug
            val request = object : StringRequest(Request.Method.PUT, "https://api.plughub.example/prod/ir-devices/${deviceModel.did}/plugs/search/cancel",
                    Response.Listener {
                        // The response body is not used; only the flag reset matters here.
                        dialog.cancelingPlug = false
                    },
                    Response.ErrorListener {
                        // Resetting the flag on errors too means a failed cancel never leaves it
                        // stuck at true.
                        dialog.cancelingPlug = false
                    }) {
                // header
                override fun getHeaders() = HashMap<String, String>().apply {
                    // The token is fetched when Volley asks for headers, so it is the session's
                    // token at send time.
                    val idToken = RecipeApplication.cognitoUserSession.accessToken
                    put("Authorization", "Bearer ${idToken.jwtToken}")
                    put("Content-Type", "application/json")
                }

                // response
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> = try {
                    val jsonString = String(response.data, Charset.forName("UTF-8"))
                    Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }

            // timeout and retry setting
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            // The policy above means a 20000 ms timeout and zero retries, so there is one attempt
            // only. The request goes to the app's one request queue.
            RecipeApplication.requestQueue.add(request)
        }
    }
}
