/*
 * A Volley string request for deleting a hub. It adds a bearer Authorization header built from the
 * current access token and a JSON content type. Its response body is turned into a string as UTF-8
 * even when the server declares another charset or none. It keeps a DeleteHubClickListener
 * reference given at construction.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteHubRequest(private val owner: DeleteHubClickListener, method: Int, url: String?, listener: Response.Listener<String?>, errorListener: Response.ErrorListener?): StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token comes from the shared session at send time, not from the constructor.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // Decoding as UTF-8 keeps non-ASCII text intact where the stock parser would assume
            // ISO-8859-1.
            val res: String = String(response.data, Charset.forName("UTF-8"))
            Response.success(res, HttpHeaderParser.parseCacheHeaders(response))
        } catch (utf8: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }

    }

}
