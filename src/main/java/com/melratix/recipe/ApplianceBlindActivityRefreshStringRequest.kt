/*
 * Builds a Volley string request that sends the signed-in session's access token as a bearer
 * credential and reads response bodies as UTF-8. The queue calls getHeaders when it sends the
 * request and parseNetworkResponse before the string reaches the listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ApplianceBlindActivityRefreshStringRequest(
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time headers are built, not when the request is constructed, so a
        // session refreshed in between is used.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val responseData = String(response.data, Charset.forName("UTF-8"))
            // The cache entry comes from the response's own headers, so Volley's cache follows
            // what the server sent.
            Response.success(responseData, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
