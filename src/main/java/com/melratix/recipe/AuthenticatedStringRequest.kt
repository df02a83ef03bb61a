/*
 * Sends a Volley string request that adds the session's bearer token to its headers and decodes
 * the response body itself. PlugScanResponseListener and PlugScanErrorListener get the outcome
 * through the listeners passed in.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class AuthenticatedStringRequest(private val scanner: PlugScanner, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest(method, url, listener, errorListener) {
    // header
    override fun getHeaders(): Map<String, String> = HashMap<String, String>().apply {
        val idToken = RecipeApplication.cognitoUserSession.accessToken
        put("Authorization", "Bearer ${idToken.jwtToken}")
        put("Content-Type", "application/json")
    }

    /**
     * The reply is turned into a success carrying the whole body as one string, with no status or
     * content check here.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> = try {
        // The body is decoded as UTF-8 whatever charset the response headers name.
        // parseCacheHeaders then builds the cache entry from those headers.
        val jsonString = String(response.data, Charset.forName("UTF-8"))
        Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: UnsupportedEncodingException) {
        super.parseNetworkResponse(response)
    }
}
