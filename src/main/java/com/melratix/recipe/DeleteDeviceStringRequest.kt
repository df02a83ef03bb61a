/*
 * Volley request that deletes a device. Its headers carry a bearer token from the current Cognito
 * session and a JSON content type, and the response body goes to the listener as a UTF-8 string,
 * cached according to the response headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

open class DeleteDeviceStringRequest constructor(private val action: DeleteDeviceAction, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time Volley asks for headers, so the request uses the session's
        // access token at send time.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val json = String(response.data, Charset.forName("UTF-8"))
            Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // Falls back to StringRequest's own decoding, which takes the charset from the
            // response headers.
            super.parseNetworkResponse(response)
        }
    }
}
