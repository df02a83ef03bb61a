/*
 * A Volley JSON request that changes only its headers: each time Volley asks for them, the current
 * Cognito access token from RecipeApplication is sent as a Bearer token with a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class LightsEditAddRequest(private val outer: LightsEditAddAction, private val jsonObject: JSONObject, method: Int, url: String?,
                           jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
        JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()

        // The token is read on every call, not when the request is built.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Authorization"] = "Bearer $accessToken"
        headers["Content-Type"] = "application/json"

        return headers
    }
}
