/*
 * Sends a Volley JSON request whose headers carry the current Cognito session's access token as a
 * Bearer credential and mark the body as JSON; ControlTask builds one with its PUT body for a
 * device.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

internal class ApplianceSettopboxActivityControlJsonRequest(private val task: ControlTask, private val jsonObject: JSONObject, method: Int, url: String, body: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
    JsonObjectRequest(method, url, body, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        // Returns a fresh map, so Volley's default headers are replaced and only these two are
        // sent.
        val headers = HashMap<String, String>()
        val idToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + (idToken.jwtToken)
        headers["Content-Type"] = "application/json"
        return headers
    }
}
