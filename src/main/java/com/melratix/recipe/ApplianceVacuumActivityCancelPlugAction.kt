/*
 * Asks the cloud to stop the plug search for this vacuum's device, using an authorized PUT to
 * plugs/search/cancel. The action does not set the dialog's cancelingPlug flag. It only clears the
 * flag once the request ends, whether the server answers or the request fails. While the flag
 * stays set, scan replies are ignored, as the humidifier's start listener shows.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.Request
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

internal class ApplianceVacuumActivityCancelPlugAction(private val dialog : ApplianceVacuumActivity.AddPlugDialog) : () -> Unit {
    override fun invoke() {
        val queue = RecipeApplication.requestQueue
        val request = object : StringRequest(
            Request.Method.PUT,
            "https://api.appliance-cloud.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/search/cancel",
            Response.Listener {
                // The body is ignored, because any answer ends the canceling state.
                response ->
                dialog.cancelingPlug = false
            },
            Response.ErrorListener {
                // Failures clear the flag too, so an error does not leave scan replies ignored for
                // good.
                error ->
                dialog.cancelingPlug = false
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // The token is taken from the current session each time the headers are built.
                val accessToken: CognitoAccessToken = RecipeApplication
                    .cognitoUserSession.accessToken
                var authorization = "Bearer ${accessToken.jwtToken}"
                headers["Authorization"] = authorization
                headers["Content-Type"] = "application/json"
                return headers
            }

            // The body is decoded as UTF-8 regardless of header charset. If that throws,
            // StringRequest's header-based parsing is used instead.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                try {
                    return Response.success(
                        String(
                            response.data, Charset.forName("UTF-8")
                        ), HttpHeaderParser.parseCacheHeaders(response)
                    )
                } catch (e: UnsupportedEncodingException) {
                    return super.parseNetworkResponse(response)
                }

            }
        }

        // The request has a 20000 ms timeout with no retries.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)
    }
}
