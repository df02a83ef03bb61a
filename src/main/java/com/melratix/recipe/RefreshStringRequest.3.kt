/*
 * Sends a Volley string request that is authorized with the current session's bearer access token
 * and declares a JSON content type. Every response body is decoded as UTF-8, whatever charset the
 * server declares, while caching still follows the response headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class RefreshStringRequest(private val outer: RefreshByServerAction, method: Int, url: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) :
    StringRequest(method, url, listener, errorListener) {

    /**
     * A fresh map is built on each call, so the token read is whichever one the session holds when
     * Volley asks for headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headerMap: HashMap<String, String> = HashMap()
        headerMap.put("Authorization", "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken)
        headerMap.put("Content-Type", "application/json")
        return headerMap
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Unlike the base StringRequest, this ignores the charset in the response headers.
            val body = String(response.data, Charset.forName("UTF-8"))
            Response.success(body, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

}
