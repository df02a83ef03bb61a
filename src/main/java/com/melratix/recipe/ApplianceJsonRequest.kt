/*
 * A JsonObjectRequest for appliance control. It replaces Volley's default headers with a bearer
 * Authorization value from the Cognito session held by RecipeApplication, plus a JSON content
 * type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

class ApplianceJsonRequest internal constructor(private val owner: ApplianceControlAction, private val jsonObject: JSONObject, method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Volley reads these headers when it sends the request, so a token refreshed before queueing
     * is the one used.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer " + accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }
}
