/*
 * Volley string request that adds a bearer token from the application's user session and a JSON
 * content type to every send, and decodes the reply itself instead of using the response charset.
 */
package com.melratix.recipe

import android.content.ContentValues
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONArray

internal class MainFragmentHomeGroupStringRequest(private val outer: MainFragmentHomeDeviceResponseListener, private val contentValues: ContentValues, private val getData: JSONArray,
                                  method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
                                  StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // The body is decoded as UTF-8 whatever charset the headers name, and Volley's cache
            // entry is still parsed from the response headers.
            val string = String(response.data, Charset.forName("UTF-8"))

            Response.success(string, HttpHeaderParser.parseCacheHeaders(response))
        }
        catch (e: UnsupportedEncodingException) {
            // Falls back to StringRequest's own header-charset decoding.
            super.parseNetworkResponse(response)
        }
    }
}
