/*
 * Sends a PUT that cancels the plug search for the activity's device, which is named by its did in
 * the path, and clears the dialog's cancelingPlug flag when the call ends. Success and error both
 * reset the flag, so it does not stay set after a failed cancel. The request carries the session's
 * bearer token, decodes its body as UTF-8 and goes on the application's shared Volley queue.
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

class ApplianceTvActivityCancelPlugAction(private val dialog: ApplianceTvActivity.AddPlugDialog) : () -> Unit {

    override fun invoke() {
        val queue = RecipeApplication.requestQueue
        val request = object : StringRequest(
            Request.Method.PUT, "https://api.cookware.example/prod/ir-devices/" + "${dialog.activity.deviceModel.did}/plugs/search/cancel",
            Response.Listener<String> {
                dialog.cancelingPlug = false
            },
            Response.ErrorListener {
                dialog.cancelingPlug = false
            }) {
            // The token is read at send time, as in the other requests in this package.
            override fun getHeaders(): HashMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                headers["Content-Type"] = "application/json"
                return headers
            }

            // decode the body as UTF-8
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    val utf8String = String(response.data, Charset.forName("UTF-8"))
                    Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }

        //20 secs
        request.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Add to RequestQueue.
        queue.add(request)
    }

}
