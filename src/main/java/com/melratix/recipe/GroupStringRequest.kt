/*
 * Volley string request for the authenticated JSON API. It attaches a bearer token and a JSON
 * content type to each call and decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class GroupStringRequest(private val outer: MainFragmentHome, requestMethod: Int, url : String, listener : Response.Listener<String> , errorListener: Response.ErrorListener) : StringRequest(requestMethod, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val hashMap = HashMap<String, String>()
        // The token is read from RecipeApplication.cognitoUserSession each time headers are built,
        // so a refreshed session applies to requests sent later.
        hashMap["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        hashMap["Content-Type"] = "application/json"
        return hashMap
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Decoding always uses UTF-8 regardless of the declared charset, and Volley's cache
            // entry is kept from parseCacheHeaders.
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
