/*
 * A Volley string request that adds a bearer token from the app's current user session and a JSON
 * content type to each request, and decodes the response body as UTF-8 text before passing it,
 * with its parsed cache headers, to the success listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class LightListStringRequest(private val outer: Any, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    /**
     * The map is rebuilt on every call, so the token is read when Volley prepares the request
     * rather than when the request was constructed.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headerParams = HashMap<String, String>()
        headerParams["Authorization"] = "Bearer" + " " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headerParams["Content-Type"] = "application/json"
        return headerParams
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            val jsonString = String(
                response.data,
                Charset.forName("UTF-8")
            )
            return Response.success(
                jsonString,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            return super.parseNetworkResponse(response)
        }
    }
}
