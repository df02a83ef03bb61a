/*
 * Volley string request for deleting a plug that sends a bearer token from the current Cognito
 * user session and a JSON content type with each call, and decodes the reply body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

class DeletePlugStringRequest(val owner: DeletePlugConfirmAction,
                              method: Int, url: String?,
                              listener: Response.Listener<String>?,
                              errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time Volley asks for headers, not when the request is built, so
        // the session must be set before sending.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {

        return try {

            // UTF-8 is forced here instead of the charset from the response's Content-Type header,
            // which the base StringRequest would use.
            val jsonString = String(
                    response.data,
                    Charset.forName("UTF-8"))
            // The cache entry is derived from the response's own HTTP headers.
            return Response.success(
                    jsonString,
                    HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
