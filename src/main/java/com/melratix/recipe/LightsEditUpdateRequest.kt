/*
 * A Volley JSON request for the group update that differs from JsonObjectRequest only in its
 * headers: whenever Volley asks for them, RecipeApplication's current Cognito access token is
 * attached as a Bearer token.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class LightsEditUpdateRequest(private val outer: LightsEditUpdateAction, private val jsonObject: JSONObject, method: Int, url: String?,
                              jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
        JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()

        // Fetched on every call, so the latest session token is the one sent.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Authorization"] = "Bearer $accessToken"
        headers["Content-Type"] = "application/json"

        return headers
    }
}
