/*
 * Volley string request for the plug scan that adds a bearer header from the application's current
 * session access token and a JSON content type, and decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

class ScanPlugCallbackStringRequest(
    private val callback: ScanPlugCallback, method: Int, url: String,
    listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Decoding ignores any charset in the response headers; a body sent as ISO-8859-1, for
     * example, would still be read as UTF-8. Cache headers are still parsed, so Volley keeps its
     * cache metadata.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val responseString = String(
                response.data, Charset.forName("UTF-8")
            )
            Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

}
