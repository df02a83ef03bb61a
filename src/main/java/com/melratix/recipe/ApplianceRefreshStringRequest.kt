/*
 * A Volley string request that adds a Bearer Authorization header and a JSON content type. It
 * decodes the body as UTF-8 whatever charset the response headers name. The action argument is
 * kept but not read by any code shown.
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

class ApplianceRefreshStringRequest(
    private val action: Any,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The token is read on each header build, so a session refreshed before sending is used.
        val applicationId = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + applicationId.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            // The raw bytes are decoded as UTF-8, and the cache entry comes from the response
            // headers.
            val utf8String: String = String(response.data, Charset.forName("UTF-8"))
            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // As a fallback, StringRequest's own parsing decodes with the charset from the
            // headers.
            return super.parseNetworkResponse(response)
        }
    }

}
