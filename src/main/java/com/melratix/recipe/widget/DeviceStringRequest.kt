/*
 * A `StringRequest` that sends a bearer `Authorization` header taken from the current user
 * session's access token, along with a JSON content type, and decodes every response body as
 * UTF-8.
 */
package com.melratix.recipe.widget

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class DeviceStringRequest(
    private val outer: RefreshByServerLambda,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * A new map is built on each call, so the token in use is whichever the session holds when
     * Volley sends the request.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Ignores any charset the server declares and always decodes as UTF-8, with cache metadata
     * parsed from the headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            var json = String(
                response.data,
                Charset.forName("UTF-8")
            )
            Response.success(
                json,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
