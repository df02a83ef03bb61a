/*
 * A Volley string request for the delete action. It sends a JSON content type and a bearer token
 * taken from the current session, and decodes every response body as UTF-8 whatever charset the
 * server declares.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class DeleteStringRequest(
    private val outer: DeleteDialogSendAction,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * The token is read when Volley asks for headers, so it reflects the session at send time
     * rather than when the request was built.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val jsonString = "{\"Content-Type\":\"application/json\"}"
        val params = HashMap<String, String>()
        val jsonObject = JSONObject(jsonString)
        for (key in jsonObject.keys()) {
            params[key] = jsonObject.getString(key)
        }
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer ${accessToken.jwtToken}"
        return params
    }

    /**
     * Forcing UTF-8 replaces StringRequest's header-based charset choice, so a body labelled
     * otherwise is still decoded as UTF-8.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            val utf8String = String(
                response.data,
                Charset.forName("UTF-8")
            )
            // The cache entry is derived from the response headers, so Volley caches the reply
            // according to the server's directives.
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
