/*
 * Volley string request that adds a bearer token from the application's current user session and a
 * JSON content type to every call, and decodes each response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeletePlugRequest(method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time Volley builds headers, so it reflects the session current at
        // send time.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // UTF-8 is used whatever charset the response headers declare.
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            // The cache entry comes from the response headers, so caching follows the server's
            // directives.
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (uee: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
