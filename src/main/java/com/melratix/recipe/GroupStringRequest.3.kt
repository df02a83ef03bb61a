/*
 * Sends an authenticated Volley string request whose headers carry the current session's access
 * token as a bearer credential, plus a JSON content type. It returns the body decoded as UTF-8,
 * with cache headers parsed from the response. It also keeps the DeviceResponseListener owner,
 * ContentValues and JSONArray handed in at construction.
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

internal class GroupStringRequest (
    private val owner: DeviceResponseListener,
    private val contentValues: ContentValues,
    private val getData: JSONArray,
    method: Int, url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // The token is read when Volley asks for headers, not at construction, so it is the one in
        // the session at the moment the request is sent.
        val idToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer ${idToken.jwtToken}"
        params["Content-Type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val str: String
        return try {
            str = String(response.data, Charset.forName("UTF-8"))
            Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
