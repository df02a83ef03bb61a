/*
 * Builds a Volley string request that adds a Bearer header from the current session's access token
 * and decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * The activity argument is accepted but is neither stored nor used.
 */
class MainActivityDeviceStringRequest(@Suppress("UNUSED_PARAMETER") activity: MainActivity, method: Int, url: String, listener: Response.Listener<String>,
    errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // The token is read each time the headers are built, so the request uses whatever session
        // is current then.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // UTF-8 is forced whatever charset the response declares, while the cache entry is
            // still parsed from the response headers.
            Response.success(String(response.data, Charset.forName("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
