/*
 * Volley string request whose headers carry the current Cognito access token as a Bearer
 * credential plus a JSON content type, and whose response body is always decoded as UTF-8. Volley
 * calls getHeaders when it sends the request, so the token is read at send time, not at
 * construction. parseNetworkResponse then wraps the text with cache metadata parsed from the
 * response headers before Volley hands it to the listener.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class MainFragmentHomeDeviceStringRequest(private val owner: MainFragmentHome, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        var accessToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer " + accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Any charset named in the Content-Type header is ignored; bytes are always read as
            // UTF-8.
            val jsonString = String(response.data, Charset.forName("UTF-8"))
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
