/*
 * A Volley string request that adds a bearer token and a JSON content type to every request, and
 * decodes response bodies as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class RefreshStringRequest(
    private val refresh: Any,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()

        // The token is read each time headers are built, so the request sends the session's
        // current access token rather than one captured at construction.
        headers["Authorization"] =
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"

        return headers
    }

    // Decodes the body as UTF-8 regardless of the response's declared charset
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(
                utf8String,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            // Falls back to StringRequest's own parsing, which takes the charset from the response
            // headers.
            super.parseNetworkResponse(response)
        }
    }
}
