/*
 * Volley JsonObjectRequest whose headers carry a bearer token from the application's Cognito
 * session and a JSON content type; the owner can be any object and is kept in a private field.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DeviceJsonRequest2(
    private val owner: Any,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, body, listener, errorListener) {
    /**
     * A new map is built on each call, so the token is read again every time Volley asks for
     * headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
