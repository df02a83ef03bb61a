/*
 * A Volley string request that sends the access token from RecipeApplication.cognitoUserSession as
 * a Bearer Authorization header with a JSON Content-Type. It hands the reply body, decoded as
 * UTF-8, to its success listener.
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

open class DeleteLightingRequest(private val outer: DeleteConfirmListener, method: Int, url: String,
                            listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(method, url, listener, errorListener) {

    /**
     * The map is rebuilt per call, so the token in use is whatever the session holds when Volley
     * collects headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Decoding is fixed to UTF-8 regardless of any charset in the response headers. Cache entries
     * are still parsed from those headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
