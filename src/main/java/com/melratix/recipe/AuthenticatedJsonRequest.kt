/*
 * Sends a Volley JSON object request with a bearer token from the shared session in its headers,
 * and declares a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class AuthenticatedJsonRequest internal constructor(private val action: PlugAddAction, private val jsonObject: JSONObject, method: Int, url: String, requestBody: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, requestBody, listener, errorListener) {
    // header
    override fun getHeaders(): Map<String, String> = HashMap<String, String>().apply {
        // The token is read from the shared session each time getHeaders runs, not when the
        // request is built.
        val idToken = RecipeApplication.cognitoUserSession.accessToken
        put("Authorization", "Bearer ${idToken.jwtToken}")
        put("Content-Type", "application/json")
    }
}
