/*
 * Volley string request used for the plug scan. It adds a Cognito bearer token and a JSON content
 * type to each request's headers, and decodes the response body itself.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

internal class ScanStringRequest(private val scanRequest : ScanRequest,
                                 method: Int,
                                 url: String?,
                                 listener: Response.Listener<String>?,
                                 errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {
    /**
     * Builds a new map on each call and reads the access token from RecipeApplication's current
     * Cognito session when the request is sent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val accessToken: CognitoAccessToken = RecipeApplication
            .cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            // Decodes the body as UTF-8 whatever charset the response declares, and attaches a
            // cache entry parsed from the response headers.
            return Response.success(
                String(
                    response.data, Charset.forName("UTF-8")
                ), HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            return super.parseNetworkResponse(response)
        }

    }
}
