/*
 * Sends an authorized PUT that cancels the plug search for the dialog's device. The success and
 * error listeners both clear cancelingPlug on the dialog, so the flag is reset whichever way the
 * call ends. Headers carry the current Cognito access token as a bearer token, and the response
 * body is decoded as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class CancelPlugLambda (private val owner : ApplianceAcActivity.AddPlugDialog) : () -> Unit {
    override fun invoke() {
        val queue = RecipeApplication.requestQueue
        val url = "https://api.plug-service.example/prod/ir-devices/" + owner.activity.deviceModel.did + "/plugs/search/cancel"

        val stringRequest = object : StringRequest(Request.Method.PUT, url,
            Response.Listener {
                owner.cancelingPlug = false
            },
            Response.ErrorListener {
                owner.cancelingPlug = false
            }){

            // The map is built on each call, so the token is read from the session when the
            // request is sent. It replaces Volley's default headers.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                val token = accessToken.jwtToken
                headers["Authorization"] = "Bearer $token"
                headers["Content-Type"] = "application/json"
                return headers
            }
            // Decodes as UTF-8 whatever charset Content-Type names, and takes cache entries from
            // the response headers.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                var parsed: Response<String>
                try {
                    parsed = Response.success(
                        String(response.data, Charset.forName("UTF-8")),
                        HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    parsed = super.parseNetworkResponse(response)
                }
                return parsed
            }
        }

        // The request has a 20 s timeout and no retries: it makes one attempt, then the error
        // listener runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(stringRequest)

    }

}
