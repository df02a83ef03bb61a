/*
 * Sends a PUT request that cancels an ongoing plug search for the current device, packaged as a ()
 * -> Unit action so it can be passed around and invoked later. The device id comes from
 * ApplianceSettopboxActivity.getDeviceModel on the dialog's activity, and the request carries the
 * application's current session access token as a bearer header. Success and error both clear
 * dialog.cancelingPlug, so the flag is reset whatever the server answers.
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
import java.util.HashMap

internal class ApplianceSettopboxActivityCancelPlugAction(private val dialog: ApplianceSettopboxActivity.AddPlugDialog) : () -> Unit {
    override fun invoke() {
        val cancelRequest: StringRequest =
            object : StringRequest(Request.Method.PUT,
                "https://api.appliance-cloud.example/prod/ir-devices/" + ApplianceSettopboxActivity.getDeviceModel(
                    dialog.activity
                ).did + "/plugs/search/cancel",
                Response.Listener { dialog.cancelingPlug = false },
                Response.ErrorListener { dialog.cancelingPlug = false })
            {
                // Headers are built fresh each time Volley asks for them, so the token is read
                // from the session as it is when the request is sent.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Authorization"] =
                        "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                // The body is decoded as UTF-8 whatever charset the response headers declare, and
                // cache headers still go through HttpHeaderParser.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        val responseString = String(
                            response.data, Charset.forName("UTF-8")
                        )
                        Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
        // 20 s socket timeout with zero retries, so a slow cancel fails once instead of being sent
        // again.
        cancelRequest.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(cancelRequest)
    }

}
