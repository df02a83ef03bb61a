/*
 * Volley request for deleting a device, with the same behaviour as DeleteDeviceStringRequest.
 * Headers hold a bearer token from the Cognito session and a JSON content type, and the body is
 * returned as UTF-8 text with cache data parsed from the headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteDeviceStringRequestAlt constructor(private val action: DeleteDeviceAction, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read again on every header build, so the current session's token is sent
        // each time.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val json = String(response.data, Charset.forName("UTF-8"))
            Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // If decoding throws, StringRequest's default parsing, which uses the header charset,
            // produces the result instead.
            super.parseNetworkResponse(response)
        }
    }
}
