/*
 * Builds a Volley JSON object request for the add-light screen. Each time Volley asks for headers
 * it attaches the current session's access token as a Bearer credential and declares a JSON
 * content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class AddLightZigbeeJsonRequest(
    val outer: AddLightActivity,
    val getZigbeeData: JSONObject,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
): JsonObjectRequest(method, url, body, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()

        // The header map is rebuilt on every call, so a later token from the shared session is
        // used.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }
}
