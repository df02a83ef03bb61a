/*
 * String request for the Zigbee update that attaches the session's bearer token and a JSON content
 * type, and decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ZigbeeUpdateRequest internal constructor(private val lambda: ZigbeeUpdateLambda, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * The body is decoded as UTF-8 whatever charset the response declares, and cache metadata
     * comes from the response headers. If this throws UnsupportedEncodingException,
     * StringRequest's own parsing is used instead.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            return Response.success(
                response.data.toString(Charset.forName("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            return super.parseNetworkResponse(response)
        }
    }
}
