/*
 * Volley string request for plug deletion that adds a Cognito bearer token and a JSON content type
 * to its headers and decodes the reply as UTF-8.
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

internal class DeletePlugRequest(private val action: Any, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is taken from the shared session each time headers are built, so the request
        // carries whatever the session holds at send time.
        val awsAccessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
        headers.put("Authorization", "Bearer ${awsAccessToken.jwtToken}")
        headers.put("Content-Type", "application/json")
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // UTF-8 is used whatever charset the Content-Type header names; cache metadata still
            // comes from the headers.
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
