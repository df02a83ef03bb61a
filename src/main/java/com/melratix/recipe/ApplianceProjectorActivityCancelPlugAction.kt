/*
 * Sends a PUT to the cloud endpoint that cancels the running plug search for the dialog's device,
 * packaged as a callable the dialog can run. Both the success and error listeners set the dialog's
 * cancelingPlug back to false, so the flag is released whatever the server answers. The headers
 * attach the current access token as a bearer token.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class ApplianceProjectorActivityCancelPlugAction(
    private val dialog: ApplianceProjectorActivity.AddPlugDialog
) : () -> Unit {

    override fun invoke() {
        // 플러그 검색 취소 요청
        val request = object : StringRequest(
            Request.Method.PUT,
            "https://api.appliance-cloud.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/search/cancel",
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    dialog.cancelingPlug = false
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    // This is cleared on failure too, so a rejected or timed-out cancel does not
                    // leave cancelingPlug stuck at true.
                    dialog.cancelingPlug = false
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headerMap = HashMap<String, String>()
                headerMap.put(
                    "Authorization",
                    "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                )
                headerMap.put("Content-Type", "application/json")
                return headerMap
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                return try {
                    // The body is decoded as UTF-8 whatever charset the response headers declare,
                    // and the cache entry is still built from those headers; a null response
                    // throws here.
                    val jsonString = String(
                        response!!.data,
                        Charset.forName("UTF-8")
                    )
                    Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }

        // The request has a 20 second timeout and zero retries, so the cancel is sent at most
        // once.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(request)
    }
}
