/*
 * Issues a string request that carries the session's bearer token and delivers the response body,
 * decoded as UTF-8, to its listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class PlugScanStringRequest(
        private val scanner: PlugScanner,
        method: Int,
        url: String?,
        listener: Response.Listener<String?>,
        errorListener: Response.ErrorListener?,
) : StringRequest(method, url, listener, errorListener) {

    /**
     * Rebuilt on every call, so the access token is fetched from RecipeApplication when the
     * request goes out rather than when it is created.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // Include the access token in headers
        val accessToken: String = RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Authorization"] = "Bearer $accessToken"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /* Decode the response body as a UTF-8 string */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String?> {
        // UTF-8 is used whatever charset the response headers declare, while the cache entry still
        // comes from the headers via HttpHeaderParser.
        return try {
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            /* Pass the response string into the response listener */
            // Return the response data if successful
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // Falls back to StringRequest's own parsing, which picks the charset from the response
            // headers.
            super.parseNetworkResponse(response)
        }
    }
}
