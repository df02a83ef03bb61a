/*
 * Builds the delete call as a Volley StringRequest that passes results and errors on to the given
 * listeners. It adds a bearer-token header and decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteScheduleStringRequest(
    private val action: DeleteScheduleAction,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    method,
    url,
    { response ->
        listener.onResponse(response)
    },
    { error ->
        errorListener.onErrorResponse(error)
    }
) {
    // Built on each send, so the token comes from cognitoUserSession at that moment.
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()

        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"

        return headers
    }

    // The body is always decoded as UTF-8, whatever charset the response headers name, and cache
    // headers are parsed from the same response.
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (ex: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
