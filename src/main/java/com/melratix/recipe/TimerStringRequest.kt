/*
 * Volley string request that adds a Bearer Authorization header holding the current Cognito access
 * token and a JSON content type, and turns the raw response bytes into a UTF-8 string. Volley
 * builds the headers when the request is sent, so the token is read at that time. The decoded text
 * is returned as a success with a cache entry from the response headers, then delivered to the
 * listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class TimerStringRequest(private val owner: ScheduleListener<*>, private val sequenceList: List<*>, method: Int, url: String, listener: Response.Listener<String?>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        var accessToken = RecipeApplication.cognitoUserSession.accessToken
        // Fetched on each send, so retries use whatever token the session holds then.
        params["Authorization"] = "Bearer " + accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // UTF-8 is used whatever charset the Content-Type header names.
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
