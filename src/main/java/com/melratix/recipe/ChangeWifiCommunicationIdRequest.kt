/*
 * A Volley string request for the Wi-Fi flow's communication-id lookup. It authorises with the
 * session's bearer token and decodes the reply as UTF-8, ignoring any charset in the response
 * headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.util.HashMap

class ChangeWifiCommunicationIdRequest(
    private val outer: ChangeWifiRefreshCallback,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * The header map is rebuilt per call, so a token refreshed just before sending is the one
     * used.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Cache headers are parsed from the response. If decoding throws UnsupportedEncodingException,
     * StringRequest's own parsing is used.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            Response.success(String(response.data, charset("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

}
