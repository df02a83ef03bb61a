/*
 * Sends the plug-registration POST as a JSON object request whose headers carry the current
 * session's access token.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class PlugJsonRequest(
        private val refresh: RefreshTokenLambda,
        private val jsonObject: JSONObject,
        method: Int,
        url: String?,
        requestBody: JSONObject?,
        listener: Response.Listener<JSONObject>?,
        errorListener: Response.ErrorListener?,
) : JsonObjectRequest(method, url, requestBody, listener, errorListener) {

    /**
     * Builds a fresh header map on each call, so the token is read from RecipeApplication when
     * headers are requested rather than when the request is built; Content-Type is set alongside
     * Authorization.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // Send the access token in the header for authorization
        val accessToken: String = RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Authorization"] = "Bearer $accessToken"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
