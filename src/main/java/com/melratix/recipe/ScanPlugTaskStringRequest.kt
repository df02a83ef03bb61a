package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Scan request whose bearer token is read on every getHeaders call, so a session refreshed before
 * sending is used.
 */
internal class ScanPlugTaskStringRequest(
    private val request: ScanPlugTaskRequest, method: Int, url: String,
    listener: Response.Listener<String>, errorListener: Response.ErrorListener):
        StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

    // decode the body as UTF-8
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Ignores any charset in Content-Type and always decodes as UTF-8.
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

}
