/*
 * Builds the authenticated request for the device list. Every send carries a bearer access token
 * from the app's current user session and a JSON content type. The response body is decoded as
 * UTF-8 text before Volley hands it to the success listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class DeviceStringRequest (
    private val owner: Any,
    method: Int,
    url: String, listener: Response.Listener<String>,
    errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val idToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer ${idToken.jwtToken}"
        params["Content-Type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val str: String
        return try {
            // Decodes as UTF-8 whatever charset the response headers declare, while still parsing
            // the cache headers so Volley can build its cache entry.
            str = String(response.data, Charset.forName("UTF-8"))
            Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
