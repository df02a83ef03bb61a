/*
 * A Volley string request that attaches the session's bearer token and a JSON content type. It
 * decodes response bodies as UTF-8 and keeps cache metadata from the response headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Callers supply the method, URL and listeners, and the success listener accepts a nullable
 * String.
 */
internal class ApplianceSettopboxActivityDeletePlugDialog21StringRequest1(private val owner: ApplianceSettopboxActivityDeletePlugDialog2?,
    method: Int,
    url: String,
    listener: Response.Listener<String?>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, url, listener, errorListener) {

    /**
     * Volley builds these headers when it dispatches the request, so the token reflects the
     * session at send time.
     */
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()

        headers["Authorization"] =
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * UTF-8 decoding ignores any charset the server declares in its headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return super.parseNetworkResponse(response)
        }
    }
}
