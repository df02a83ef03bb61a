/*
 * A Volley string request that sends the current access token as a bearer Authorization header
 * with a JSON content type. Its response body is decoded as UTF-8 whatever charset the server
 * declares. It holds a DeleteHubClickListener and a previous response string for whoever builds
 * it.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteHubFollowUpRequest(private val owner: DeleteHubClickListener, private val previousResponse: String?, method: Int, url: String?, listener: Response.Listener<String?>, errorListener: Response.ErrorListener?): StringRequest(method, url, listener, errorListener) {

    /**
     * The token is read each time Volley asks for headers, so a token refreshed before sending is
     * picked up.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Fixing UTF-8 here avoids StringRequest's default, which falls back to ISO-8859-1
            // when the response names no charset.
            val res: String = String(response.data, Charset.forName("UTF-8"))
            Response.success(res, HttpHeaderParser.parseCacheHeaders(response))
        } catch (utf8: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }

    }

}
