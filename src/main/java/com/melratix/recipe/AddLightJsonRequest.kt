/*
 * Builds a Volley JSON object request for the add-light screen whose headers carry the shared
 * session's access token as a Bearer credential and mark the body as JSON.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class AddLightJsonRequest(
    val outer: AddLightActivity,
    val jsonObject: JSONObject,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
): JsonObjectRequest(method, url, body, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()

        // The token is read whenever Volley asks for headers, not when the request object is
        // built, so it reflects the session held at send time.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }
}
