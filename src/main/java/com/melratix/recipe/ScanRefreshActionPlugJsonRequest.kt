/*
 * A JSON request whose headers carry the current signed-in session's access token as a Bearer
 * credential.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import java.util.HashMap

import org.json.JSONObject

internal class ScanRefreshActionPlugJsonRequest(
    private val scanRefresh: ScanRefreshAction,
    private val jsonObject : JSONObject,
    method: Int,
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Builds a fresh map on each call, so the token is read from RecipeApplication when the
     * headers are built, not when the request is made.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val accessToken: CognitoAccessToken = RecipeApplication
            .cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
