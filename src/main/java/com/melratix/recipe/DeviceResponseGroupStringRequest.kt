/*
 * A Volley string request that sends the application's current user session access token as a
 * bearer header and decodes response bodies as UTF-8. It also carries content values and a JSON
 * array that the caller can read back from the request.
 */
package com.melratix.recipe

import android.content.ContentValues
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeviceResponseGroupStringRequest(
    private val deviceResponseListener: Any,
    val contentValues: ContentValues,
    val getData: JSONArray,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * Volley calls this when it sends the request, and the headers are rebuilt each time, so the
     * token comes from whatever session the application holds at that point.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        val userSession = RecipeApplication.cognitoUserSession
        val token = "Bearer " + userSession.accessToken.jwtToken
        headers["Authorization"] = token
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * The body is decoded as UTF-8 whatever charset the response declares, and caching follows the
     * response headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            Response.success(
                String(response.data, Charset.forName("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            // Falls back to Volley's own parsing, which takes the charset from the Content-Type
            // header.
            super.parseNetworkResponse(response)
        }
    }
}
