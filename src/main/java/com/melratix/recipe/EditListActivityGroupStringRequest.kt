/*
 * Volley string request that sends a bearer Authorization header and a JSON content type, and
 * decodes every response body as UTF-8.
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

internal class EditListActivityGroupStringRequest(
    private val refresher: EditListActivityRefreshByServer,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * The token is read from the application's Cognito session each time headers are built, so a
     * request carries the session's current access token.
     */
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * UTF-8 is used regardless of the charset named in the response headers, while the cache entry
     * is still built from those headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val utf8String: String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
