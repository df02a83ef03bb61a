/*
 * Volley string request that authenticates with the current Cognito access token sent as a Bearer
 * header, marks the content type as JSON, and decodes every response body as UTF-8. Headers are
 * built each time Volley sends the request. The decoded string is returned as a success together
 * with a cache entry parsed from the response headers, and Volley then delivers it to the supplied
 * listener.
 */
package com.melratix.recipe

import android.content.ContentValues

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class ScheduleStringRequest(private val owner: DeviceStringResponseListener, private val contentValues: ContentValues, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        var accessToken = RecipeApplication.cognitoUserSession.accessToken
        // Read on every getHeaders call, so each retry sends the session's current token.
        params["Authorization"] = "Bearer " + accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            // The cache entry built from the response headers lets Volley's cache follow the
            // server's caching headers.
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
