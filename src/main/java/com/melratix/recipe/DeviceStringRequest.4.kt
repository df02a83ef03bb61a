/*
 * Fetches a response as a string through Volley, adding the same bearer-token and JSON
 * content-type headers as the JSON requests and forcing UTF-8 when decoding the body. The owner
 * action is kept in a private field, and the decoded text goes to the given listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeviceStringRequest(private val owner: RefreshByServerAction,
                               method: Int, url: String,
                               listener: Response.Listener<String>?,
                               errorListener: Response.ErrorListener?
) : StringRequest(method, url, listener, errorListener) {
    /**
     * The token is read from the session each time Volley builds headers at send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Decodes the raw bytes as UTF-8 whatever charset the response headers name, where
     * StringRequest would otherwise fall back to ISO-8859-1. For example, bytes C3 A9 become one
     * accented character, not two. Cache headers from the response still set the cache entry.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val str = String(response.data, Charset.forName("UTF-8"))
            Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // This branch hands the bytes to the superclass parser, which picks the charset from
            // the headers.
            super.parseNetworkResponse(response)
        }
    }
}
