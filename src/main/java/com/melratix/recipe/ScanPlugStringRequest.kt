/*
 * String request tied to a ScanPlugRequestHolder. It adds a bearer access-token header and decodes
 * the body as UTF-8. Both overrides match those in CancelPlugLambda's anonymous request.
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

class ScanPlugStringRequest (private val owner: ScanPlugRequestHolder,
                             method: Int,
                             url : String?,
                             listener: Response.Listener<String>?,
                             errorListener: Response.ErrorListener?) : StringRequest(method,url,listener, errorListener){
    /**
     * UTF-8 is used even if the server names another charset. Cache metadata comes from
     * HttpHeaderParser, and the superclass parser is the fallback.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        var parsed: Response<String>
        try {
            parsed = Response.success(
                String(response.data, Charset.forName("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            parsed = super.parseNetworkResponse(response)
        }

        return parsed
    }

    /**
     * The map is built fresh on each call from RecipeApplication.cognitoUserSession, so it carries
     * the token current when the request is sent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
