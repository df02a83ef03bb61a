/*
 * A Volley string request that sends the current Cognito access token as a bearer header on every
 * call. It always decodes the reply body as UTF-8 and ignores any charset the server declares.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class AuthorizedStringRequest internal constructor(private val owner: Any, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {

    /**
     * Builds a fresh map on each call, so the token is read from RecipeApplication's session when
     * Volley sends the request, not when it is constructed.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val header = HashMap<String, String>()
        header.put("Authorization", "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken)
        header.put("Content-Type", "application/json")
        return header
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return super.parseNetworkResponse(response)
        }
    }

}
