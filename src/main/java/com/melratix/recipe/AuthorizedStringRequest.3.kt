/*
 * Volley string request that sends a bearer token from the application's cognitoUserSession and a
 * JSON content type, and decodes every response body as UTF-8 whatever charset the server
 * declares.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException

internal class AuthorizedStringRequest(val action: RefreshByServerAction, method: Int, url: String,
                              listener : Response.Listener<String>, errorListener : Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time headers are built, so each request carries the session's
        // current access token.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        var parsed : String
        try {
            parsed = String(response.data, charset("UTF-8"))
        } catch (e : UnsupportedEncodingException) {
            // If UTF-8 is unavailable, falls back to the base StringRequest parsing, which picks
            // the charset from the response headers.
            return super.parseNetworkResponse(response)
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
    }
}
