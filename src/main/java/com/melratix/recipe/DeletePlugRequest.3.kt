/*
 * Volley string request used for the plug-delete call. It adds a bearer-token header and a JSON
 * content-type header, and it decodes the response body as UTF-8.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeletePlugRequest(private val owner : DeletePlugConfirmAction, method: Int, url: String, listener:  Response.Listener<String>, errorListener: Response.ErrorListener)
            : StringRequest(method,url, listener,errorListener) {

    override  fun getHeaders(): MutableMap<String, String> {
        val header: MutableMap<String, String> =  HashMap<String, String>()
        // The token is read when Volley asks for headers, so the session's access token at send
        // time is the one sent.
        header["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        header["Content-Type"] = "application/json"
        return header
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // The body is always decoded as UTF-8, and any charset in the response headers is
            // ignored, unlike the base StringRequest, which honours it.
            val str = String(response.data, Charset.forName("UTF-8"))
            // The cache entry is derived from the response headers.
            Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

}
