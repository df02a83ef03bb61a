package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * String Request for refresh purposes. It is an extension of StringRequest but implements its own
 * getHeaders() method, which sends the current access token, and decodes the response as UTF-8.
 */
class RefreshStringRequest(
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * A new map on each call, so every send carries the token current at that moment.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = hashMapOf<String, String>()

        headers["Authorization"] =
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"

        return headers
    }

    /**
     * The body is always decoded as UTF-8, whatever charset the response headers give; cache
     * headers still come from the response.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val jsonString = String(
                response.data,
                Charset.forName("UTF-8")
            )

            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            // The StringRequest parsing, which uses the header charset, is the fallback when UTF-8
            // decoding throws.
            super.parseNetworkResponse(response)
        }
    }

}
