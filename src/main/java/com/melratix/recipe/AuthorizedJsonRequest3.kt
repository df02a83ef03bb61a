/*
 * A Volley JSON request whose headers carry the current Cognito access token as a Bearer
 * credential and mark the body as JSON.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class AuthorizedJsonRequest3(method: Int, path: String, params: JSONObject?, success: Response.Listener<JSONObject>, fail: Response.ErrorListener) :
    JsonObjectRequest(method, path, params, success, fail) {
    override fun getHeaders(): MutableMap<String, String>? {
        val headers: MutableMap<String, String> = HashMap()
        // The token is read each time Volley asks for headers, so it reflects the session when the
        // request is sent.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        val auth = "Bearer ${accessToken.jwtToken}"
        headers["Authorization"] = auth
        headers["Content-Type"] = "application/json"
        return headers
    }
}
